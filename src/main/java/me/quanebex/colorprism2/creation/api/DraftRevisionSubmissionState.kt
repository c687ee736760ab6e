/*
 * Describes a submitted draft-revision command as Pending with a local status, Applied with the
 * revision it produced, or Failed with a CreationFailure reason. Every variant shown here carries
 * the same operation, command and project identifiers plus the expected revision, so a caller can
 * tie a state back to its command without checking which variant it holds.
 */
package me.quanebex.colorprism2.creation.api

/**
 * State of a submitted draft-revision command.
 */
sealed interface DraftRevisionSubmissionState {
    val clientOperationId: ClientOperationId
    val commandId: CreationCommandId
    val projectId: ProjectId
    /**
     * Revision the command was submitted against; in Applied, appliedRevision holds the resulting
     * revision as a separate field.
     */
    val expectedRevision: Long

    data class Pending(
        override val clientOperationId: ClientOperationId,
        override val commandId: CreationCommandId,
        override val projectId: ProjectId,
        override val expectedRevision: Long,
        val status: LocalCommandStatus,
    ) : DraftRevisionSubmissionState

    data class Applied(
        override val clientOperationId: ClientOperationId,
        override val commandId: CreationCommandId,
        override val projectId: ProjectId,
        override val expectedRevision: Long,
        val appliedRevision: Long,
    ) : DraftRevisionSubmissionState

    data class Failed(
        override val clientOperationId: ClientOperationId,
        override val commandId: CreationCommandId,
        override val projectId: ProjectId,
        override val expectedRevision: Long,
        val reason: CreationFailure,
    ) : DraftRevisionSubmissionState
}
