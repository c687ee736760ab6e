/*
 * Records one asset's analysis under a model version and status. Only the identifiers, version and
 * status are required. Size, subjects, tags and failureCode default to zero, empty or null.
 */
package me.quanebex.colorprism2.photo.api.tagging

import me.quanebex.colorprism2.photo.api.LocalAssetId

data class AssetAnalysisSnapshot(
    val localAssetId: LocalAssetId,
    val sourceSha256: String?,
    val modelVersion: String,
    val status: PhotoAnalysisStatus,
    val width: Int = 0,
    val height: Int = 0,
    val subjects: List<AnalyzedSubject> = emptyList(),
    val tags: List<String> = emptyList(),
    val failureCode: String? = null,
)
