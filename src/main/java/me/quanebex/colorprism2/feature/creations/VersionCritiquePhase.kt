/*
 * Names the phases of a version critique, from COLLAPSED to SUCCEEDED, BLOCKED or FAILED.
 */
package me.quanebex.colorprism2.feature.creations

internal enum class VersionCritiquePhase {
    COLLAPSED,
    REQUESTING_QUOTE,
    AWAITING_CONSENT,
    STARTING,
    PENDING,
    RUNNING,
    SUCCEEDED,
    BLOCKED,
    FAILED,
}
