/*
 * Compose disposal result that detaches one listener from the player when its effect leaves
 * composition, so its callbacks stop.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
