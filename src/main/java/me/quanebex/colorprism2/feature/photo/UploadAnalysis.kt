/*
 * Analyzes a photo selection either through its uploaded assets or directly. A map of local to
 * server asset ids is built from the album upload, or from the project upload when a project
 * target is set. Any mismatch yields null, and the code then falls back to analyzing the
 * selection.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository

/** One analysis run for the selection and its uploads, for safelyAnalyze to run. */
internal fun analyzeSelection(
    selection: PhotoSelectionState,
    uploads: Pair<AlbumUploadState?, ProjectAssetUploadState?>,
    viewModel: PhotoSelectionViewModel,
    repository: PhotoAnalysisRepository,
): suspend () -> Unit = { viewModel.analyzeUploads(uploads, selection, repository) }

internal suspend fun PhotoSelectionViewModel.analyzeUploads(
    uploads: Pair<AlbumUploadState?, ProjectAssetUploadState?>,
    selected: PhotoSelectionState,
    repository: PhotoAnalysisRepository
) {
    val (upload, projectUpload) = uploads
    val uploadIds = if (projectTarget == null) albumUploadMap(upload, selected)
    else projectUploadMap(projectUpload, selected)
    // Uploaded assets are used only when the repository asks for them and a map was built.
    if (repository.usesUploadedAssets && uploadIds != null) analyzeUploadedAssets(uploadIds)
    else repository.analyzeSelection(selection)
}

private fun PhotoSelectionViewModel.albumUploadMap(
    upload: AlbumUploadState?,
    selected: PhotoSelectionState
): Map<LocalAssetId, String>? = upload?.takeIf {
    // The album upload qualifies only when it is READY, belongs to the current selection, has a
    // creation context and matches the selected content; requireNotNull throws if a qualified
    // asset lacks a server id.
    it.selectionId == selection.id && it.status == AlbumUploadStatus.READY &&
        it.creationContext != null && it.matchesContent(selected.localAssets)
}?.assets?.associate { it.localAssetId to requireNotNull(it.serverAssetId) }

// A project upload can analyze only when its per-image assets are themselves ready
private fun PhotoSelectionViewModel.projectUploadMap(
    upload: ProjectAssetUploadState?,
    selected: PhotoSelectionState
): Map<LocalAssetId, String>? = upload?.takeIf {
    // Example: three local assets with hashes and three BOUND server assets whose ids and hashes
    // match give a three-entry map, while one missing local hash gives null.
    it.selectionId == selection.id && it.status == ProjectAssetUploadStatus.READY &&
        it.assets.all { asset -> asset.status == ProjectAssetUploadItemStatus.BOUND && asset.serverAssetId != null } &&
        it.assets.size == selected.localAssets.size &&
        it.assets.all { serverAsset ->
            selected.localAssets.any { localAsset ->
                localAsset.id == serverAsset.localAssetId && localAsset.sha256 == serverAsset.sourceSha256 && localAsset.sha256 != null
            }
        }
}?.assets?.associate { it.localAssetId to requireNotNull(it.serverAssetId).value }
