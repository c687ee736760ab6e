/*
 * Models a generation submission as one of three states: pending locally, submitted with project
 * and job ids, or failed with a reason.
 */
package me.quanebex.colorprism2.creation.api

sealed interface GenerationSubmissionOperationState {
    /**
     * Nullable here only because Failed allows a missing id; Pending and Submitted narrow it to
     * non-null.
     */
    val clientOperationId: ClientOperationId?

    data class Pending(
        override val clientOperationId: ClientOperationId,
        val commandId: CreationCommandId,
        val status: LocalCommandStatus,
    ) : GenerationSubmissionOperationState

    data class Submitted(
        override val clientOperationId: ClientOperationId,
        val projectId: ProjectId,
        val jobId: JobId,
    ) : GenerationSubmissionOperationState

    /**
     * The job id defaults to null when the failure has no associated job.
     */
    data class Failed(
        override val clientOperationId: ClientOperationId?,
        val reason: CreationFailure,
        val jobId: JobId? = null,
    ) : GenerationSubmissionOperationState
}
