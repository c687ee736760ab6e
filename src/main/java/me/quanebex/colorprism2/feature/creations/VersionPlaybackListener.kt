/*
 * Watches player callbacks for one creation version, copies playback into Compose state and tries
 * to recover from errors. When the player becomes ready, it clears the message and the
 * network-retry flag and tells the holder that playback is healthy. On every error it first saves
 * the position and play-when-ready, so that either recovery path can resume from them through
 * applyResumeRequest. An expired credential is refreshed in a coroutine, guarded by
 * refreshingPlayback. A network failure gets one immediate resume attempt, and the flag for it
 * resets only when the player is next ready.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationVersion

internal class VersionPlaybackListener(
    private val playbackHolder: PlaybackStateHolder,
    private val networkRetryUsed: MutableState<Boolean>,
    private val playbackMessage: MutableState<String?>,
    private val isPlaying: MutableState<Boolean>,
    private val version: CreationVersion,
    private val playerPositionMillis: MutableState<Long>,
    private val scope: CoroutineScope,
    private val player: ExoPlayer,
    private val savedPositionMillis: MutableState<Long>,
    private val savedPlayWhenReady: MutableState<Boolean>,
    private val refreshingPlayback: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            networkRetryUsed.value = false
            playbackMessage.value = null
            playbackHolder.onPlaybackHealthy()
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    /**
     * Only these two events update the stored position, and it comes from displayPlaybackPosition
     * with the version's duration. Other events, such as plain playback progress, leave it
     * unchanged.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        if (
            events.containsAny(
                Player.EVENT_POSITION_DISCONTINUITY,
                Player.EVENT_PLAYBACK_STATE_CHANGED,
            )
        ) {
            playerPositionMillis.value = displayPlaybackPosition(
                player.currentPosition,
                version.durationMs,
            )
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The checkpoint runs before the branch so the saved values record the moment of failure;
        // applyResumeRequest below reads them back.
        checkpointPlayback(
            player = player,
            version = version,
            holder = playbackHolder,
            savedPositionMillis = savedPositionMillis,
            savedPlayWhenReady = savedPlayWhenReady,
        )
        when {
            // If a refresh is already marked as in progress, this error is dropped and no second
            // refresh is launched.
            error.isCredentialExpired() -> if (!refreshingPlayback.value) {
                scope.launch {
                    refreshingPlayback.value = true
                    val request = playbackHolder.refreshExpiredCredential()
                    // A null request means the credential could not be renewed, so a message asks
                    // the user to retry instead of resuming.
                    if (request == null) {
                        playbackMessage.value = "播放地址已失效，请手动重试"
                    } else {
                        applyResumeRequest(
                            player = player,
                            savedPositionMillis = savedPositionMillis,
                            savedPlayWhenReady = savedPlayWhenReady,
                            request = request,
                        )
                    }
                    // The flag is cleared after either outcome so that a later expiry can start a
                    // new refresh.
                    refreshingPlayback.value = false
                }
            }

            // The flag is set before resuming, so a second network failure before the next ready
            // state goes to the message branch below. A null request leaves playback stopped with
            // no message.
            error.isNetworkFailure() && !networkRetryUsed.value -> {
                networkRetryUsed.value = true
                val request = playbackHolder.resumeAfterNetworkInterruption()
                if (request != null) {
                    applyResumeRequest(
                        player = player,
                        savedPositionMillis = savedPositionMillis,
                        savedPlayWhenReady = savedPlayWhenReady,
                        request = request,
                    )
                }
            }

            // Once the single retry is used, a network failure only shows a message and keeps the
            // saved position; any other error only shows a message.
            error.isNetworkFailure() -> playbackMessage.value = "网络连接中断，已保留播放位置"
            else -> playbackMessage.value = "当前版本暂时无法播放"
        }
    }
}
