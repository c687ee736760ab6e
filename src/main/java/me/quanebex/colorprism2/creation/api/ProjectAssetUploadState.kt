/*
 * Holds one upload batch's state: its linking ids, starting and current project revisions, overall
 * status, per-asset states and an optional failure code.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.PhotoSelectionId

data class ProjectAssetUploadState(
    val batchId: String,
    val clientOperationId: ClientOperationId,
    val projectId: ProjectId,
    val selectionId: PhotoSelectionId,
    val initialRevision: Long,
    val currentRevision: Long,
    val status: ProjectAssetUploadStatus,
    val assets: List<ProjectAssetUploadItemState>,
    val failureCode: String?,
)
