/*
 * Offers two ways to continue with an asset without analysis. One is a UI callback routed through
 * the view model. The other is a suspend action that calls the analysis repository directly with
 * the current selection id.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId

fun continueWithoutAnalysisAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.continueWithoutAnalysis(asset.id)
}

internal class ContinueWithoutAnalysisAction(
    private val viewModel: PhotoSelectionViewModel,
    private val localAssetId: String,
    private val sha: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // When the view model has no analysis repository, the action does nothing.
        val repository = viewModel.analysisRepository ?: return
        // The stored string id is wrapped in LocalAssetId before it goes to the repository
        // together with the hash.
        repository.continueWithoutAnalysis(viewModel.selection.id, LocalAssetId(localAssetId), sha)
    }
}
