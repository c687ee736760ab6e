/*
 * Names the phases used to track loading, saving, quoting, exporting and submitting a cut
 * revision.
 */
package me.quanebex.colorprism2.feature.creations

enum class CutRevisionPhase {
    IDLE,
    LOADING,
    READY,
    SAVING,
    QUOTING,
    READY_TO_EXPORT,
    SUBMITTING,
    SUCCEEDED,
    FAILED,
}
