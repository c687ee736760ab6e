/*
 * Display values for the scene candidate panel: status, clip takes and redo flags.
 */
package me.quanebex.colorprism2.feature.chat

data class SceneCandidatePanelPresentation(
    val statusText: String,
    val takes: List<CandidateTakePresentation>,
    val redoEnabled: Boolean,
    val failed: Boolean,
    val redoSubmitted: Boolean,
)
