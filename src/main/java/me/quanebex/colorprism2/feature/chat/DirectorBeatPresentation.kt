/*
 * Immutable value holding one director beat's time range, shot scale and details.
 */
package me.quanebex.colorprism2.feature.chat

data class DirectorBeatPresentation(
    val timeRange: String,
    val shotScale: String,
    val details: List<String>,
    val detailText: String,
)
