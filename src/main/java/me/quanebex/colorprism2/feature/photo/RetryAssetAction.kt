/*
 * Wraps one asset's id in a callback that calls the view model's retry method.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset

fun retryAssetAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.retry(asset.id)
}
