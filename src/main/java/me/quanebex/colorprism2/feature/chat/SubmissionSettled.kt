/*
 * Reports whether a preview submission operation has left Pending.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState

/**
 * Every state other than Pending returns true.
 */
internal suspend fun submissionSettled(
    state: PreviewSubmissionOperationState,
): Boolean = state !is PreviewSubmissionOperationState.Pending
