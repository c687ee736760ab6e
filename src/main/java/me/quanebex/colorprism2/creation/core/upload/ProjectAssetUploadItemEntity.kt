/*
 * Records one asset's upload state within a batch: local identity, selection order, hash and size,
 * status as plain text, and nullable server-side identifiers and failure code.
 */
package me.quanebex.colorprism2.creation.core.upload

data class ProjectAssetUploadItemEntity(
    val batchId: String,
    val localAssetId: String,
    val selectionOrder: Int,
    val displayName: String,
    val mimeType: String,
    val sha256: String,
    val sizeBytes: Long,
    val status: String,
    val uploadSessionId: String?,
    val currentGenerationId: String?,
    val objectVersion: String?,
    val serverAssetId: String?,
    val ingestJobId: String?,
    val failureCode: String?,
)
