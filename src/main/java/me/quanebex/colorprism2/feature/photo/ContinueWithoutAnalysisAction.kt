package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset

/**
 * The id is read when the lambda runs, not when it is built.
 */
fun continueWithoutAnalysisAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.continueWithoutAnalysis(asset.id)
}
