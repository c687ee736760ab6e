/*
 * Defines the closed set of commands a client can issue against the creation flow, each a data
 * class holding the target identifiers and request data. Because the interface is sealed, a `when`
 * over CreationAction can be exhaustive without an else branch. Most variants pair their target id
 * with an expectedRevision and a ClientOperationId.
 */
package me.quanebex.colorprism2.creation.api

sealed interface CreationAction {
    data class CreateSession(
        val origin: ProjectOrigin,
        val originId: String?,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    /**
     * Unlike CreateSession, the operation id here is optional, and the creation session id and its
     * expected version default to null, so callers may leave all three out.
     */
    data class CreateProject(
        val title: String,
        val origin: ProjectOrigin,
        val originId: String?,
        val clientOperationId: ClientOperationId? = null,
        val creationSessionId: String? = null,
        val expectedCreationSessionVersion: Long? = null,
    ) : CreationAction

    /**
     * targetSceneCount defaults to null, so a caller can start planning without giving a scene
     * count.
     */
    data class StartInitialPlanning(
        val projectId: ProjectId,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
        val targetSceneCount: Int? = null,
    ) : CreationAction

    /**
     * references defaults to an empty list and allowAgentOverrideUserEdits to false, so a plain
     * message needs only the project, text, revision and operation id.
     */
    data class SendMessage(
        val projectId: ProjectId,
        val text: String,
        val references: List<MessageReference> = emptyList(),
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
        val allowAgentOverrideUserEdits: Boolean = false,
    ) : CreationAction

    data class AcceptProposal(
        val proposalId: ProposalId,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class RejectProposal(
        val proposalId: ProposalId,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class CreateDraftRevision(
        val projectId: ProjectId,
        val expectedRevision: Long,
        val operations: List<DraftOperation>,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class RestoreDraftRevision(
        val projectId: ProjectId,
        val expectedRevision: Long,
        val targetRevisionId: String,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class SubmitPreview(
        val projectId: ProjectId,
        val quoteId: String,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class AdoptPreview(
        val previewId: String,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    data class SubmitGeneration(
        val projectId: ProjectId,
        val quoteId: String,
        val expectedRevision: Long,
        val clientOperationId: ClientOperationId,
    ) : CreationAction

    /**
     * This is the only variant with neither an expectedRevision nor a clientOperationId; it names
     * just the job.
     */
    data class CancelJob(
        val jobId: JobId,
    ) : CreationAction
}
