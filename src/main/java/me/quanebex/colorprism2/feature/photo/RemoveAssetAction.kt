/*
 * Wraps one asset's id in a callback that removes the asset through the view model.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset

fun removeAssetAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.remove(asset.id)
}
