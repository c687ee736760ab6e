/*
 * Immutable snapshot of a photo selection: chosen media, local assets and an optional error, each
 * defaulting to empty or null.
 */
package me.quanebex.colorprism2.photo.api

data class PhotoSelectionState(
    val items: List<SelectedMedia> = emptyList(),
    val localAssets: List<LocalAsset> = emptyList(),
    val error: PhotoSelectionError? = null,
)
