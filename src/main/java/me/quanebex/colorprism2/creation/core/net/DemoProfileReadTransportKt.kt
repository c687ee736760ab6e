@file:JvmName("DemoProfileReadTransportKt")

package me.quanebex.colorprism2.creation.core.net

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Requires HTTPS unless insecure HTTP is allowed, rejects credentials, a query or a fragment,
 * and ensures a trailing slash so relative paths resolve below the base path.
 */
internal fun String.validatedDemoBaseUrl(allowInsecureHttp: Boolean): HttpUrl {
    val url = this.toHttpUrl()
    require(url.scheme == "https" || allowInsecureHttp) {
        "Demo API base URL must use HTTPS unless demo HTTP is explicitly enabled"
    }
    require(url.username.isEmpty() && url.password.isEmpty()) {
        "Demo API base URL must not contain credentials"
    }
    require(url.query == null && url.fragment == null) {
        "Demo API base URL must not contain a query or fragment"
    }
    return if (url.encodedPath.endsWith('/')) {
        url
    } else {
        url.newBuilder().addPathSegment("").build()
    }
}
