/*
 * Implements CreationRepository on top of a local store, a remote gateway, a command encoder and a
 * scheduler. Most reads are the local store's flows with nulls filtered out; writes go through
 * submit, which encodes an action, persists it as a command and then tries to schedule it. refresh
 * and refreshProjects share one mutex, so remote workspace merges and project list replacements
 * never overlap. Planning events are forwarded from an optional source, with workspace polling as
 * a fallback when that stream fails or ends without a terminal event. recover restarts persisted
 * commands and then refreshes projects to decide whether the session must be cleared.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.RecoverySummary
import me.quanebex.colorprism2.creation.core.work.CreationCommandScheduler
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock
import me.quanebex.colorprism2.creation.core.work.RecoverableCommandSource

internal class DefaultCreationRepository(
    private val localStore: CreationLocalStore,
    private val remoteGateway: CreationRemoteGateway,
    private val commandEncoder: CreationCommandEncoder,
    private val scheduler: CreationCommandScheduler,
    private val clock: EpochMillisClock,
    private val logger: Logger,
    private val planningEventSource: PlanningEventSource? = null,
    private val planningFallbackDelayMillis: Long = 2_000,
) : CreationRepository {
    /**
     * Guards both remote-to-local refresh paths; Mutex is not reentrant, so nothing may call
     * refresh or refreshProjects while already holding it.
     */
    private val projectRefreshMutex = Mutex()

    init {
        // A negative delay fails construction; zero is allowed and makes the polling loop refresh
        // again with no pause.
        require(planningFallbackDelayMillis >= 0)
    }

    override fun observeProjects(): Flow<List<ProjectSummary>> = localStore.observeProjects()

    /**
     * The flow emits nothing until the store holds a workspace for the project, rather than
     * emitting null.
     */
    override fun observeWorkspace(projectId: ProjectId): Flow<ProjectWorkspace> =
        localStore.observeWorkspace(projectId.value).filterNotNull()

    override fun observePendingCommands(): Flow<List<PendingCreationCommand>> =
        localStore.observePendingCommands()

    override fun observeSessionCreation(clientOperationId: ClientOperationId): Flow<CreationSessionOperationState> =
        localStore.observeSessionCreation(clientOperationId.value).filterNotNull()

    override fun observeProjectCreation(clientOperationId: ClientOperationId): Flow<ProjectCreationOperationState> =
        localStore.observeProjectCreation(clientOperationId.value).filterNotNull()

    override fun observeLatestGenerationSubmission(projectId: ProjectId): Flow<GenerationSubmissionOperationState> =
        localStore.observeLatestGenerationSubmission(projectId.value).filterNotNull()

    override fun observePreviewSubmission(clientOperationId: ClientOperationId): Flow<PreviewSubmissionOperationState> =
        localStore.observePreviewSubmission(clientOperationId.value).filterNotNull()

    override fun observePreviewAdoption(clientOperationId: ClientOperationId): Flow<PreviewAdoptionOperationState> =
        localStore.observePreviewAdoption(clientOperationId.value).filterNotNull()

    override fun observeDraftRevision(clientOperationId: ClientOperationId): Flow<DraftRevisionSubmissionState> =
        localStore.observeDraftRevision(clientOperationId.value).filterNotNull()

    override fun observeLatestDraftRevision(projectId: ProjectId): Flow<DraftRevisionSubmissionState> =
        // With no submission recorded the flow ends empty, so a reader of its first state isn't left waiting.
        localStore.observeLatestDraftRevision(projectId.value).takeWhile { it != null }.filterNotNull()

    override fun observePlanningEvents(
        projectId: ProjectId,
        clientOperationId: ClientOperationId,
        afterSequence: Long,
    ): Flow<PlanningEvent> = flow {
        // Without a planning source the flow completes with no events and no fallback polling.
        val source = planningEventSource ?: return@flow
        // Records whether a terminal event was forwarded, which decides whether the flow polls
        // after the stream completes normally.
        var sawTerminal = false
        // Holds an exception thrown by the collector inside emit, so the outer catch can tell it
        // apart from a failure of the source.
        var downstreamFailure: Throwable? = null
        try {
            source.observe(projectId, clientOperationId, afterSequence).collect { event ->
                if (event.isTerminal) {
                    // Polling runs before the terminal event is emitted, so when a collector sees
                    // that event the local store already holds a merged workspace at or past the
                    // event's revision.
                    pollWorkspaceUntilPlanningSettles(
                        projectId = projectId,
                        clientOperationId = clientOperationId,
                        committedWorkspaceRevision = event.workspaceRevision,
                    )
                    sawTerminal = true
                }
                try {
                    emit(event)
                } catch (cause: Throwable) {
                    downstreamFailure = cause
                    // The collector's exception is rethrown so it leaves the flow unchanged
                    // instead of triggering fallback polling.
                    throw cause
                }
            }
            if (!sawTerminal) {
                logger.warn(
                    TAG,
                    "Planning event stream ended before a terminal event; falling back to Workspace reconciliation",
                )
                // With no terminal revision to wait for, polling waits until the operation's story
                // plan job reaches a final status.
                pollWorkspaceUntilPlanningSettles(projectId, clientOperationId)
            }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown before the general catch below, so a cancelled collector
            // never starts fallback polling.
            throw cause
        } catch (cause: Exception) {
            // Only source failures fall through to polling; errors that are not Exceptions are not
            // caught at all.
            if (cause === downstreamFailure) throw cause
            logger.warn(
                TAG,
                "Planning event stream unavailable; falling back to Workspace reconciliation",
                cause,
            )
            // This also runs when the source fails after a terminal event was already forwarded,
            // polling again by job status.
            pollWorkspaceUntilPlanningSettles(projectId, clientOperationId)
        }
    }

    // Keeps refreshing the workspace until it reaches the committed revision or,
    // without one, until the story plan job of the operation has finished.
    private suspend fun pollWorkspaceUntilPlanningSettles(
        projectId: ProjectId,
        clientOperationId: ClientOperationId,
        committedWorkspaceRevision: Long? = null,
    ) {
        // Skips the first remote refresh when the caller is already cancelled.
        if (!currentCoroutineContext().isActive) return
        // A failed refresh becomes null, which keeps the loop below running, so failures are
        // retried rather than returned.
        var settledWorkspace = when (val result = refresh(projectId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> null
        }
        // With a committed revision of 7, a refreshed workspace at revision 5 loops again, while 7
        // or higher ends the loop. There is no attempt limit, so a refresh that keeps failing
        // loops until the coroutine is cancelled.
        while (settledWorkspace == null ||
            if (committedWorkspaceRevision != null) {
                settledWorkspace.workspaceRevision < committedWorkspaceRevision
            } else {
                !settledWorkspace.isPlanningSettled(clientOperationId)
            }
        ) {
            if (planningFallbackDelayMillis > 0) delay(planningFallbackDelayMillis)
            // delay already throws on cancellation; this check mainly matters when the delay is
            // zero and no suspension happens.
            if (!currentCoroutineContext().isActive) return
            settledWorkspace = when (val result = refresh(projectId)) {
                is CreationResult.Success -> result.value
                is CreationResult.Failure -> null
            }
        }
    }

    private fun ProjectWorkspace.isPlanningSettled(clientOperationId: ClientOperationId): Boolean {
        // Uses the first message tagged with this client operation; returns false until that
        // message appears in the workspace.
        val message = messages.find {
            it.clientOperationId?.equals(clientOperationId) == true
        } ?: return false
        // Active jobs are searched before latestStoryPlanJob, so an active job from the same
        // message takes precedence. A message with no matching story plan job is not settled yet.
        val job = (activeJobs + listOfNotNull(latestStoryPlanJob)).find {
            it.kind == CreationJobKind.STORY_PLAN && it.sourceMessageId == message.id
        } ?: return false
        // Only these three statuses count as finished; any other status keeps polling.
        return job.status in setOf(
            CreationJobStatus.SUCCEEDED,
            CreationJobStatus.FAILED,
            CreationJobStatus.CANCELED,
        )
    }

    override suspend fun submit(action: CreationAction): CreationResult<CommandReceipt> {
        val command = try {
            // Other exception types from the encoder are not caught and propagate to the caller.
            commandEncoder.encode(action)
        } catch (error: InvalidCreationAction) {
            return CreationResult.Failure(
                CreationFailure.Rejected(error.code.substringBefore(':'), null, "correct_input"),
            )
        }
        return try {
            // Enqueue yields one of three outcomes: a new insert, an already stored command for
            // the same operation, or a conflict.
            when (val result = localStore.enqueue(command, clock.now())) {
                is CommandEnqueueResult.Inserted -> {
                    try {
                        scheduler.schedule(result.command.id.value)
                    } catch (cause: RuntimeException) {
                        logger.warn(
                            TAG,
                            "Creation command persisted but immediate scheduling failed; startup recovery will retry",
                            cause,
                        )
                    }
                    CreationResult.Success(result.command.receipt)
                }
                is CommandEnqueueResult.Existing -> {
                    // A repeated submission returns the stored command's receipt and does not
                    // schedule it a second time.
                    CreationResult.Success(result.command.receipt)
                }
                CommandEnqueueResult.Conflict -> CreationResult.Failure(
                    CreationFailure.Conflict("client_operation_conflict", null),
                )
            }
        } catch (cause: CancellationException) {
            // CancellationException is a RuntimeException, so it must be caught and rethrown first
            // or it would be reported as an unknown failure.
            throw cause
        } catch (cause: RuntimeException) {
            logger.error(TAG, "Creation command could not be persisted", cause)
            CreationResult.Failure(CreationFailure.Unknown(null))
        }
    }

    /**
     * Returns the workspace as merged by the local store, not the raw remote value. Unlike
     * refreshProjects, exceptions from the gateway or store are not caught here.
     */
    override suspend fun refresh(projectId: ProjectId): CreationResult<ProjectWorkspace> =
        projectRefreshMutex.withLock {
            when (val result = remoteGateway.fetchWorkspace(projectId)) {
                is RemoteCreationResult.Success -> {
                    CreationResult.Success(localStore.mergeWorkspace(result.value))
                }
                is RemoteCreationResult.Failure -> CreationResult.Failure(result.reason)
            }
        }

    /**
     * Quotes bypass the mutex and the local store; the result is passed straight through.
     */
    override suspend fun requestGenerationQuote(
        projectId: ProjectId,
        expectedRevision: Long,
    ): CreationResult<GenerationQuote> =
        when (val result = remoteGateway.createGenerationQuote(projectId, expectedRevision)) {
            is RemoteCreationResult.Success -> CreationResult.Success(result.value)
            is RemoteCreationResult.Failure -> CreationResult.Failure(result.reason)
        }

    override suspend fun refreshProjects(): CreationResult<List<ProjectSummary>> =
        projectRefreshMutex.withLock { refreshProjectsUnlocked() }

    private suspend fun refreshProjectsUnlocked(): CreationResult<List<ProjectSummary>> {
        return try {
            when (val result = remoteGateway.fetchProjects()) {
                is RemoteCreationResult.Success -> {
                    // The cached list is replaced first, so observers of observeProjects see the
                    // same list this call returns.
                    localStore.replaceProjects(result.value)
                    CreationResult.Success(result.value)
                }
                is RemoteCreationResult.Failure -> CreationResult.Failure(result.reason)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: RuntimeException) {
            logger.error(TAG, "Project list refresh failed", cause)
            CreationResult.Failure(CreationFailure.Unknown(null))
        }
    }

    override suspend fun recover(): CreationResult<RecoverySummary> {
        return try {
            // The scheduler reads the recoverable command ids from the local store through this
            // adapter when it needs them.
            val schedulerRecovery = scheduler.recover(
                object : RecoverableCommandSource {
                    override suspend fun recoverableCommandIds(): List<String> =
                        localStore.recoverableCommandIds()
                },
            )
            // Uses the locked variant, so recovery waits for any refresh already running.
            val projectRefresh = refreshProjects()
            val shouldClearSession = when (projectRefresh) {
                is CreationResult.Success -> false
                is CreationResult.Failure -> {
                    logger.warn(TAG, "Project refresh during recovery did not complete")
                    // Only authentication-required and identity-revoked failures ask the caller to
                    // clear the session; other failures, such as network errors, keep it.
                    projectRefresh.reason is CreationFailure.AuthenticationRequired ||
                        projectRefresh.reason is CreationFailure.IdentityRevoked
                }
            }
            // Recovery counts as successful even when the project refresh failed; that failure
            // shows up only through shouldClearSession.
            CreationResult.Success(
                RecoverySummary(
                    schedulerRecovery,
                    shouldClearSession,
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: RuntimeException) {
            logger.error(TAG, "Creation recovery failed", cause)
            CreationResult.Failure(CreationFailure.Unknown(null))
        }
    }

    /**
     * Builds the receipt returned by submit from the stored command's id and status.
     */
    private val PendingCreationCommand.receipt
        get() = CommandReceipt(
            id,
            status,
        )

    private companion object {
        const val TAG = "CreationRepository"
    }
}
