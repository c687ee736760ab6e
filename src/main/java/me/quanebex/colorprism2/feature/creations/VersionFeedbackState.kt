/*
 * Immutable snapshot of feedback saving: whether a save runs, and any failure.
 */
package me.quanebex.colorprism2.feature.creations

data class VersionFeedbackState(
    val isSaving: Boolean = false,
    val failure: VersionFeedbackFailure? = null,
)
