/*
 * Pairs the connect and read timeouts, in milliseconds, for playback HTTP requests.
 */
package me.quanebex.colorprism2.feature.creations

internal data class PlaybackHttpTimeouts(
    val connectTimeoutMillis: Int,
    val readTimeoutMillis: Int,
)
