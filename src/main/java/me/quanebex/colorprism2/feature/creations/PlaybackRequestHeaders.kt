/*
 * Picks the timeouts and extra headers for a playback HTTP request from its URL.
 */
package me.quanebex.colorprism2.feature.creations

import java.net.URI

internal const val NGROK_WARNING_BYPASS_HEADER = "ngrok-skip-browser-warning"

internal val DEFAULT_PLAYBACK_HTTP_TIMEOUTS = PlaybackHttpTimeouts(
    connectTimeoutMillis = 15_000,
    readTimeoutMillis = 30_000,
)

/**
 * The url is not read, so every URL gets the 15 s connect and 30 s read defaults.
 */
internal fun playbackHttpTimeouts(url: String): PlaybackHttpTimeouts = DEFAULT_PLAYBACK_HTTP_TIMEOUTS

internal fun playbackRequestHeaders(url: String): Map<String, String> {
    val uri = runCatching { URI(url) }.getOrNull() ?: return emptyMap()
    val host = uri.host?.lowercase() ?: return emptyMap()
    if (uri.scheme?.lowercase() != "https") return emptyMap()
    return if (host.endsWith(".ngrok-free.dev") || host.endsWith(".ngrok.app")) {
        mapOf(NGROK_WARNING_BYPASS_HEADER to "true")
    } else {
        emptyMap()
    }
}
