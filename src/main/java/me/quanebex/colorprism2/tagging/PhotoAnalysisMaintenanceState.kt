/*
 * Immutable snapshot whose defaults mean disabled, unpaused, cursor at zero.
 */
package me.quanebex.colorprism2.tagging

data class PhotoAnalysisMaintenanceState(
    val enabled: Boolean = false,
    val paused: Boolean = false,
    val cursor: Int = 0,
)
