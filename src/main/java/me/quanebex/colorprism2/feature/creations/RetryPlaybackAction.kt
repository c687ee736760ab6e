/*
 * Packages a playback retry as a plain no-argument function the UI can hold, passing retryPlayback
 * the scope, player, version, playback holder and shared Compose state it was built with.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import me.quanebex.colorprism2.creation.api.CreationVersion

/**
 * Implementing () -> Unit lets an instance stand wherever a plain callback is expected.
 */
internal class RetryPlaybackAction(
    private val scope: CoroutineScope,
    private val refreshingPlayback: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val version: CreationVersion,
    private val playbackHolder: PlaybackStateHolder,
    private val savedPositionMillis: MutableState<Long>,
    private val savedPlayWhenReady: MutableState<Boolean>,
    private val playbackMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState objects themselves are passed, so retryPlayback works on the same state
        // the screen reads.
        retryPlayback(
            scope = scope,
            refreshingPlayback = refreshingPlayback,
            player = player,
            version = version,
            holder = playbackHolder,
            savedPositionMillis = savedPositionMillis,
            savedPlayWhenReady = savedPlayWhenReady,
            playbackMessage = playbackMessage,
        )
    }
}
