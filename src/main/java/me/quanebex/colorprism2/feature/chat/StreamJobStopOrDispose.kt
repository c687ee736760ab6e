/*
 * Stop-or-dispose result that cancels the stream coroutine job when the lifecycle stops or the
 * effect is disposed.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import kotlinx.coroutines.Job

private class StreamJobStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val streamJob: Job?,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        // With a null job this does nothing.
        streamJob?.cancel()
    }
}
