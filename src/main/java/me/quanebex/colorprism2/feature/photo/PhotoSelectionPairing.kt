/*
 * Bundles a photo selection with its album and project upload states.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.photo.api.PhotoSelectionState

/**
 * Returns both inputs unchanged as one pair, and generation does not affect the result.
 */
internal suspend fun pairSelectionWithUploads(
    selection: PhotoSelectionState,
    uploads: Pair<AlbumUploadState?, ProjectAssetUploadState?>,
    generation: Long,
): Pair<PhotoSelectionState, Pair<AlbumUploadState?, ProjectAssetUploadState?>> = selection to uploads
