package me.quanebex.colorprism2.feature.discover

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PrivateVideoDisposable(
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
        // Clearing the reference makes a repeated dispose skip stopPlayback.
        videoView.value = null
    }
}
