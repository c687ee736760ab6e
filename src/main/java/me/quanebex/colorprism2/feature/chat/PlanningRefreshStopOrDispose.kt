/*
 * Lifecycle stop-or-dispose result that cancels the planning refresh coroutine job whenever the
 * lifecycle stops or the effect leaves composition.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import kotlinx.coroutines.Job

private class PlanningRefreshStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val planningRefreshJob: Job,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        planningRefreshJob.cancel()
    }
}
