/*
 * Writes analysis states from ObserveAnalysisAction into the view model's upload UI state.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

// Mirror each analysis state into the upload UI state
internal class ObserveAnalysisCollector(
    private val viewModel: PhotoSelectionViewModel,
) : suspend (SelectionAnalysisState) -> Unit {
    override suspend fun invoke(state: SelectionAnalysisState) {
        // update retries the copy if another write lands first, so upload fields changed meanwhile
        // are kept.
        viewModel.mutableUploadUiState.update { it.copy(analysis = state) }
    }
}
