package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset

/**
 * asset.id is read on each invocation; the lambda holds the asset itself.
 */
fun retryAnalysisAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.retryAnalysis(asset.id)
}
