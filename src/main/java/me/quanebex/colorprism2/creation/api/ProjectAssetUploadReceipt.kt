/*
 * Returned by start, retry and cancel: a batch id, client operation id and status.
 */
package me.quanebex.colorprism2.creation.api

data class ProjectAssetUploadReceipt(
    val batchId: String,
    val clientOperationId: ClientOperationId,
    val status: ProjectAssetUploadStatus,
)
