/*
 * Names the states a version export moves through, including failure.
 */
package me.quanebex.colorprism2.feature.creations

enum class VersionExportPhase {
    IDLE,
    SAVING,
    NEEDS_DESTINATION,
    SAVED,
    FAILED,
}
