/*
 * Tracks one local asset's upload: its status, server asset id, ingest job id and failure code.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.LocalAssetId

data class AlbumUploadAssetState(
    val localAssetId: LocalAssetId,
    val status: AlbumUploadAssetStatus,
    val serverAssetId: String?,
    val ingestJobId: JobId?,
    val failureCode: String?,
    val sourceSha256: String? = null,
)
