/*
 * Holds the photo upload screen's state and works out whether the flow can move on to creation,
 * and on which path. The continuation getter first gates on analysis results, then prefers a ready
 * project upload over an album or template upload. Each path requires the uploaded asset ids to
 * equal the selected ids as a duplicate-free set. withProjectSelectionGuard turns a ready project
 * upload whose assets no longer match the selection into a PROJECT_SELECTION_CHANGED error, and
 * removes that error once they match again.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

/**
 * requestedOriginId defaults to the selection id, so a plain album selection names itself as its
 * origin.
 */
data class PhotoUploadUiState(
    val selectionId: PhotoSelectionId,
    val consentConfirmed: Boolean = false,
    val upload: AlbumUploadState? = null,
    val projectUpload: ProjectAssetUploadState? = null,
    val projectId: ProjectId? = null,
    val expectedRevision: Long? = null,
    val requestedOrigin: AlbumUploadOrigin = AlbumUploadOrigin.ALBUM_SELECTION,
    val requestedOriginId: String? = selectionId.value,
    val selectedLocalAssetIds: List<LocalAssetId> = emptyList(),
    val isSubmitting: Boolean = false,
    val error: PhotoUploadError? = null,
    val capabilityGate: PhotoCapabilityGate = PhotoCapabilityGate.ALLOWED,
    val analysisRequired: Boolean = false,
    val analysis: SelectionAnalysisState? = null,
    val selectedAssets: List<LocalAsset>? = null,
    val analysisModelVersion: String? = null,
    val analysisFailureCode: String? = null,
) {
    val isProjectUpload: Boolean get() = projectId != null

    val requiresProjectSelectionRecovery: Boolean
        get() {
            // Without a project upload there is nothing to recover, even when projectId is set.
            val projectUpload = projectUpload ?: return false
            return isProjectUpload &&
                projectUpload.status == ProjectAssetUploadStatus.READY &&
                !projectUpload.assets.map { it.localAssetId }.matchesUniqueAssetSet(selectedLocalAssetIds)
        }

    /**
     * Returns null whenever any check fails, so a caller can only move on once every gate passes.
     */
    val continuation: PhotoCreationContinuation? get() {
        // Any recorded analysis failure blocks every path, including project uploads.
        if (analysisFailureCode != null) return null
        if (analysisRequired) {
            if (analysis?.paused == true) return null
            // Analysis left over from another selection counts as not ready.
            val ready = analysis?.takeIf { it.selectionId == selectionId }
                ?: return null
            if (!ready.matchesReadySelection(selectedAssets.orEmpty())) return null
            // When a model version is pinned, one asset analysed with any other version blocks the
            // whole set.
            if (analysisModelVersion != null && ready.assets.any { it.modelVersion != analysisModelVersion }) return null
        }
        val project = projectUpload
        // The project path needs a non-empty batch with every item BOUND; otherwise control falls
        // through to the album upload.
        if (isProjectUpload &&
            project?.status == ProjectAssetUploadStatus.READY &&
            project.selectionId == selectionId &&
            project.assets.isNotEmpty() &&
            project.assets.all { it.status == ProjectAssetUploadItemStatus.BOUND } &&
            project.assets.map { it.localAssetId }.matchesUniqueAssetSet(selectedLocalAssetIds)
        ) {
            // projectId cannot be null here because isProjectUpload was already checked.
            return PhotoCreationContinuation.Project(requireNotNull(projectId), project.batchId, selectionId)
        }
        val ready = upload ?: return null
        val creationContext = ready.creationContext ?: return null
        // An upload made for another selection, origin or origin id is stale and is rejected.
        if (ready.selectionId != selectionId || ready.origin != requestedOrigin || ready.originId != requestedOriginId) return null
        // Uploaded [a, b] against selected [b, a] passes, while [a, a] against [a, b] fails
        // because the receiver's set shrinks to one id.
        if (!ready.assets.map { it.localAssetId }.matchesUniqueAssetSet(selectedLocalAssetIds)) return null
        // The content is compared only when analysis is required and the selected assets are
        // loaded.
        if (analysisRequired && selectedAssets != null && !ready.matchesContent(selectedAssets)) return null
        return when (requestedOrigin) {
            AlbumUploadOrigin.ALBUM_SELECTION -> PhotoCreationContinuation.Album(selectionId)
            // A template continuation carries the session id and version, plus the ordered asset
            // count, for example 3 for three ordered ids.
            AlbumUploadOrigin.TEMPLATE -> PhotoCreationContinuation.Template(
                requireNotNull(requestedOriginId),
                creationContext.sessionId,
                creationContext.sessionVersion,
                creationContext.orderedAssetIds.size,
                selectionId,
            )
        }
    }
}

/**
 * True when both lists hold the same ids, each once: order does not matter, a repeat does.
 */
internal fun List<LocalAssetId>.matchesUniqueAssetSet(selected: List<LocalAssetId>): Boolean =
    size == selected.size && toSet().size == size && toSet() == selected.toSet()

/**
 * Marks a ready project upload that no longer matches the selected assets, so the screen offers
 * only the way back to the project; a selection that matches again clears the mark.
 */
internal fun withProjectSelectionGuard(state: PhotoUploadUiState): PhotoUploadUiState = when {
    state.requiresProjectSelectionRecovery -> state.copy(error = PhotoUploadError.PROJECT_SELECTION_CHANGED)
    // This clears only the guard's own error and leaves any other error in place.
    state.error == PhotoUploadError.PROJECT_SELECTION_CHANGED -> state.copy(error = null)
    else -> state
}
