/*
 * A flat per-asset record that adds a batch id and a selection order, and stores the asset id and
 * status as plain strings.
 */
package me.quanebex.colorprism2.creation.core.upload

/**
 * No field has a default, so every nullable identifier must be passed explicitly, even when it is
 * null.
 */
data class AlbumUploadAssetEntity(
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
