package me.quanebex.colorprism2.creation.core.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal fun String.validatedApiBaseUrl(
    label: String,
    allowLoopbackHttp: Boolean = false
): HttpUrl {
    val url = toHttpUrl()
    require(url.username.isEmpty() && url.password.isEmpty()) {
        "$label base URL must not contain credentials"
    }
    require(url.query == null && url.fragment == null) {
        "$label base URL must not contain a query or fragment"
    }
    return if (url.encodedPath.endsWith('/')) url else url.newBuilder().addPathSegment("").build()
}
