/*
 * An immutable per-asset upload record that pairs content metadata and a typed status with
 * optional identifiers.
 */
package me.quanebex.colorprism2.creation.core.upload

import me.quanebex.colorprism2.photo.api.LocalAssetId

/**
 * Only the trailing identifier fields default to null, so a checkpoint can be built from metadata
 * and status alone.
 */
data class AlbumUploadAssetCheckpoint(
    val localAssetId: LocalAssetId,
    val displayName: String,
    val mimeType: String,
    val sha256: String,
    val sizeBytes: Long,
    val status: AlbumUploadAssetStatus,
    val uploadSessionId: String? = null,
    val currentGenerationId: String? = null,
    val objectVersion: String? = null,
    val serverAssetId: String? = null,
    val ingestJobId: String? = null,
    val failureCode: String? = null,
)
