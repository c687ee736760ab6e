/*
 * Tracks one local asset's upload: its status, plus a nullable server asset id, ingest job id,
 * failure code and source hash.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.LocalAssetId

data class ProjectAssetUploadItemState(
    val localAssetId: LocalAssetId,
    val status: ProjectAssetUploadItemStatus,
    val serverAssetId: ProjectAssetId?,
    val ingestJobId: JobId?,
    val failureCode: String?,
    val sourceSha256: String? = null,
)
