/*
 * Provides a UI callback that retries one asset's analysis through the view model. It also
 * provides a suspend action that sends the retry request for the current selection straight to the
 * analysis repository.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId

fun retryAnalysisAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.retryAnalysis(asset.id)
}

internal class RetryAnalysisAction(
    private val viewModel: PhotoSelectionViewModel,
    private val localAssetId: LocalAssetId,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Without a repository, no retry request is sent.
        val repository = viewModel.analysisRepository ?: return
        repository.requestRetry(viewModel.selection, localAssetId)
    }
}
