/*
 * Holds the finished texts and analysis data for a photo selection screen, as built by
 * photoSelectionPresentation; a null text or style means that element is hidden.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot

internal data class PhotoSelectionPresentation(
    val selectedCount: Int,
    val selectionCountText: String?,
    val emptyHint: String?,
    val selectionLimitText: String,
    val analysisStatusText: String?,
    val analysisToggleLabel: String?,
    val analysisByAsset: Map<LocalAssetId, AssetAnalysisSnapshot>,
    val analysisProgressStyle: PhotoProgressStyle? = null,
)
