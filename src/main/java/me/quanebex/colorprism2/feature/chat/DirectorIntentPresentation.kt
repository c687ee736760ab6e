/*
 * Groups a director intent's summary, optional spatial continuity and its beats.
 */
package me.quanebex.colorprism2.feature.chat

data class DirectorIntentPresentation(
    val summary: String,
    val spatialContinuity: String?,
    val beats: List<DirectorBeatPresentation>,
)
