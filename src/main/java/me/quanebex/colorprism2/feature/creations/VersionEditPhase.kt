/*
 * Stages of one edit request, which VersionEditPanel maps to its action row.
 */
package me.quanebex.colorprism2.feature.creations

enum class VersionEditPhase {
    IDLE,
    REQUESTING_QUOTE,
    READY_TO_SUBMIT,
    SUBMITTING,
    SUCCEEDED,
    BLOCKED,
    FAILED,
}
