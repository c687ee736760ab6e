/*
 * Outcome of loading a saved critique checkpoint: nothing stored, a usable checkpoint, or data
 * that could not be read.
 */
package me.quanebex.colorprism2.feature.creations

sealed interface VersionCritiqueCheckpointLoadResult {
    data object Missing : VersionCritiqueCheckpointLoadResult

    data class Valid(val checkpoint: VersionCritiqueCheckpoint) : VersionCritiqueCheckpointLoadResult

    data object Corrupt : VersionCritiqueCheckpointLoadResult
}
