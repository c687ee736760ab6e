package me.quanebex.colorprism2.creation.core.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

const val NGROK_WARNING_BYPASS_HEADER: String = "ngrok-skip-browser-warning"

/** Returns the bypass header value for ngrok hosts, or null for any other host. */
fun ngrokWarningBypassValue(baseUrl: String): String? = baseUrl
    .toHttpUrlOrNull()
    ?.host
    ?.takeIf { it.endsWith(".ngrok-free.dev") || it.endsWith(".ngrok.app") }
    ?.let { "true" }

/** Adds the bypass header only to requests for the configured host. */
fun OkHttpClient.Builder.addNgrokWarningBypass(baseUrl: String): OkHttpClient.Builder {
    // A base URL that fails to parse leaves the builder unchanged.
    val configuredHost = baseUrl.toHttpUrlOrNull()?.host ?: return this
    // Hosts outside the ngrok domains get no interceptor at all.
    val value = ngrokWarningBypassValue(baseUrl) ?: return this
    return addInterceptor { chain ->
        val request = chain.request()
        // Only requests to the configured host get the header; every other host passes through
        // untouched.
        if (request.url.host == configuredHost) {
            chain.proceed(request.newBuilder().header(NGROK_WARNING_BYPASS_HEADER, value).build())
        } else {
            chain.proceed(request)
        }
    }
}
