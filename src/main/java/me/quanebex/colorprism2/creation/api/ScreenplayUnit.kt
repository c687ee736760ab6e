/*
 * One screenplay unit tied to an outline beat, holding four free-text state and intent strings.
 */
package me.quanebex.colorprism2.creation.api

data class ScreenplayUnit(
    val id: ScreenplayUnitId,
    val outlineBeatId: OutlineBeatId,
    val locationState: String,
    val characterState: String,
    val dramaticAction: String,
    val transitionIntent: String,
)
