/*
 * Names which recovery step a critique retry takes; NONE means no step.
 */
package me.quanebex.colorprism2.feature.creations

internal enum class VersionCritiqueRetryAction {
    NONE,
    CLEAR_CORRUPT_CHECKPOINT,
    REQUEST_QUOTE,
    RESUBMIT_SAME_OPERATION,
    REFRESH_EXISTING_JOB,
    REQUEST_NEW_ATTEMPT,
}
