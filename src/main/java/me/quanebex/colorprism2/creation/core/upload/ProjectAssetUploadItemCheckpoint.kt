/*
 * Holds one upload item's progress as an immutable value: the file facts and status, plus
 * server-side identifiers that default to null, so a checkpoint can start with only the first six
 * fields.
 */
package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.photo.api.LocalAssetId

data class ProjectAssetUploadItemCheckpoint(
    val localAssetId: LocalAssetId,
    val displayName: String,
    val mimeType: String,
    val sha256: String,
    val sizeBytes: Long,
    val status: ProjectAssetUploadItemStatus,
    val uploadSessionId: String? = null,
    val currentGenerationId: String? = null,
    val objectVersion: String? = null,
    val serverAssetId: String? = null,
    val ingestJobId: String? = null,
    val failureCode: String? = null,
)
