package me.quanebex.colorprism2.tagging

/**
 * Read returns the current state; update maps the old state to its replacement.
 */
interface PhotoAnalysisMaintenanceStateStore {
    fun read(): PhotoAnalysisMaintenanceState
    fun update(change: (PhotoAnalysisMaintenanceState) -> PhotoAnalysisMaintenanceState)
}
