/*
 * Streams analysis states for the current selection and passes each to ObserveAnalysisCollector
 * until the flow ends.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.collectLatest
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository

internal class ObserveAnalysisAction(
    private val repository: PhotoAnalysisRepository,
    private val viewModel: PhotoSelectionViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The selection id is read once per invoke, so a later selection change needs a fresh call
        // to observe the new id.
        repository
            .observe(viewModel.selection.id)
            .collectLatest(
                action = ObserveAnalysisCollector(viewModel),
            )
    }
}
