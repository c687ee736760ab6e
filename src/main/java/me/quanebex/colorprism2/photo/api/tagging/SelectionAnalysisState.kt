/*
 * Analysis state for one selection: a fingerprint, asset snapshots, and a paused flag that
 * defaults to false.
 */
package me.quanebex.colorprism2.photo.api.tagging

import me.quanebex.colorprism2.photo.api.PhotoSelectionId

data class SelectionAnalysisState(
    val selectionId: PhotoSelectionId,
    val fingerprint: String,
    val assets: List<AssetAnalysisSnapshot>,
    val paused: Boolean = false,
)
