/*
 * Holds one upload batch as typed values: typed ids, a status enum, a list of purposes and the
 * per-asset item checkpoints nested inside the batch.
 */
package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Both revision numbers are kept, so one value records the starting and current revision side by
 * side.
 */
data class ProjectAssetUploadBatchCheckpoint(
    val id: String,
    val clientOperationId: ClientOperationId,
    val projectId: ProjectId,
    val selectionId: PhotoSelectionId,
    val initialRevision: Long,
    val currentRevision: Long,
    val policyVersion: String,
    val purposes: List<String>,
    val status: ProjectAssetUploadBatchStatus,
    val consentGrantId: String?,
    val assets: List<ProjectAssetUploadItemCheckpoint>,
    val failureCode: String?,
    val createdAtEpochMillis: Long,
)
