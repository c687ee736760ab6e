package me.quanebex.colorprism2.creation.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

/**
 * App-facing seam for every authenticated create mutation.
 */
interface CreationRepository {
    /** Loads projects already present in the local cache without network reconciliation. */
    fun observeProjects(): Flow<List<ProjectSummary>>

    /**
     * Reconciles the authoritative project summaries into the local cache. By default
     * reports an offline failure.
     */
    suspend fun refreshProjects(): CreationResult<List<ProjectSummary>> =
        CreationResult.Failure(CreationFailure.Offline)

    /** Loads the current local workspace without triggering a network reconciliation. */
    fun observeWorkspace(projectId: ProjectId): Flow<ProjectWorkspace?>

    /** Performs the app's durable recovery work. */
    suspend fun recover(): CreationResult<RecoverySummary>

    /** Exposes the locally recorded commands that are still pending. */
    fun observePendingCommands(): Flow<List<PendingCreationCommand>>

    /** Fetches the requested project and reconciles it with newer local pending commands. */
    suspend fun refresh(projectId: ProjectId): CreationResult<ProjectWorkspace>

    /** Queues or idempotently retries exactly one command. */
    suspend fun submit(action: CreationAction): CreationResult<CommandReceipt>

    /**
     * Has no default body, unlike the observers below, so every implementation must supply it.
     */
    suspend fun requestGenerationQuote(
        projectId: ProjectId,
        expectedRevision: Long,
    ): CreationResult<GenerationQuote>

    /** Observes only a locally-recorded preview command. */
    fun observePreviewSubmission(clientOperationId: ClientOperationId): Flow<PreviewSubmissionOperationState?> =
        flowOf(null)

    /** Observes a locally durable draft-revision submission. */
    fun observeDraftRevision(clientOperationId: ClientOperationId): Flow<DraftRevisionSubmissionState?> =
        flowOf(null)

    /** Observes the newest local draft submission for [projectId]. */
    fun observeLatestDraftRevision(projectId: ProjectId): Flow<DraftRevisionSubmissionState?> =
        flowOf(null)

    /**
     * Without an override, emits null once, the same as "nothing recorded locally".
     */
    fun observePreviewAdoption(clientOperationId: ClientOperationId): Flow<PreviewAdoptionOperationState?> =
        flowOf(null)

    /**
     * Defaults to one null emission, not an empty flow, so collectors still receive a value.
     */
    fun observeLatestGenerationSubmission(
        projectId: ProjectId,
    ): Flow<GenerationSubmissionOperationState?> = flowOf(null)

    /** Replays only local ordered events after [afterSequence]. */
    fun observePlanningEvents(
        projectId: ProjectId,
        clientOperationId: ClientOperationId,
        afterSequence: Long = 0,
    ): Flow<PlanningEvent> = emptyFlow()

    /** Observes only a locally-recorded Vision project-creation command. */
    fun observeProjectCreation(clientOperationId: ClientOperationId): Flow<ProjectCreationOperationState?> =
        flowOf(null)

    /** Observes only a locally-recorded initial session-generation command. */
    fun observeSessionCreation(clientOperationId: ClientOperationId): Flow<CreationSessionOperationState?> =
        flowOf(null)
}
