/*
 * Wraps one asset's id in a callback that accepts the motion photo static fallback through the
 * view model.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAsset

fun acceptMotionPhotoStaticFallbackAction(viewModel: PhotoSelectionViewModel, asset: LocalAsset): () -> Unit = {
    viewModel.acceptMotionPhotoStaticFallback(asset.id)
}
