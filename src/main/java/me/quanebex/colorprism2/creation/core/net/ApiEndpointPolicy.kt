package me.quanebex.colorprism2.creation.core.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Hosts on this device, the only ones that cleartext HTTP may reach when a caller allows it. */
internal val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1")

internal fun String.validatedApiBaseUrl(
    label: String,
    allowLoopbackHttp: Boolean = false
): HttpUrl {
    val url = toHttpUrl()
    // Cleartext HTTP is only for a server on this device, and only when the caller allows it.
    require(url.isHttps || allowLoopbackHttp && url.host in LOOPBACK_HOSTS) {
        "$label base URL must use HTTPS"
    }
    require(url.username.isEmpty() && url.password.isEmpty()) {
        "$label base URL must not contain credentials"
    }
    require(url.query == null && url.fragment == null) {
        "$label base URL must not contain a query or fragment"
    }
    return if (url.encodedPath.endsWith('/')) url else url.newBuilder().addPathSegment("").build()
}
