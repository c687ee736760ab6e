/*
 * Pauses or resumes analysis: it tells the view model, passes the flag to the repository when one
 * is set, then bumps the refresh counter.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.update

internal class SetAnalysisPausedAction(
    private val viewModel: PhotoSelectionViewModel,
    private val paused: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.onAnalysisPauseChanged(paused)
        viewModel.analysisRepository?.setPaused(paused)
        // The counter always changes, so its observers react even if paused did not.
        viewModel.analysisRefresh.update { it + 1L }
    }
}
