/*
 * Compose disposal result that tears down a video player when its effect leaves composition. On
 * dispose it checkpoints playback into the saved position and play-when-ready states unless a
 * lifecycle pause already set the flag, then detaches the lifecycle observer and releases the
 * player.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import me.quanebex.colorprism2.creation.api.CreationVersion

internal class PlaybackLifecycleDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
    private val pausedForLifecycle: MutableState<Boolean>,
    private val version: CreationVersion,
    private val playbackHolder: PlaybackStateHolder,
    private val savedPositionMillis: MutableState<Long>,
    private val savedPlayWhenReady: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // A lifecycle pause has already saved the playback position
        if (!pausedForLifecycle.value) {
            checkpointPlayback(player, version, playbackHolder, savedPositionMillis, savedPlayWhenReady)
        }
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Released last, only after the checkpoint call above has been given the player.
        player.release()
    }
}
