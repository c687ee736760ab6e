/*
 * Drives a chat-based storyboard editor for one project. It keeps a single ChatUiState in a
 * MutableStateFlow and moves it through several kinds of work: workspace polling, planning streams
 * and refresh loops, message sending, draft revision edits, generation quotes and polling, job
 * cancellation and proposal decisions. Server data arrives through CreationRepository refreshes
 * and flows and is reconciled in onWorkspace; every other path writes its outcome back with
 * mutableState.update, so observers see whole-state transitions. Private fields outside the flow
 * link a client operation id to the server job or command that answers it. Separate mutexes
 * serialize each loop or submission kind, and the DraftMutationState write lock allows one draft
 * command in flight at a time.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.AudioDuckingRequest
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.ComposerDraft
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.PlanningEventKind
import me.quanebex.colorprism2.creation.api.PlanningPhase as PlanningPhaseCodes
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.SceneBindingRole
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.SceneTextField
import me.quanebex.colorprism2.creation.api.isSupportedSceneMode

/**
 * Every wait is an injectable suspend function, so callers can replace the delays. The optional
 * collaborators switch features off when null. Without composerDraftStore or persistenceScope
 * nothing is persisted. Without capabilityRepository, capability refresh returns at once. Without
 * generationRecoveryRepository, displaced planning jobs and generation jobs are never looked up.
 */
class ChatViewModel(
    projectId: ProjectId,
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
    private val composerDraftStore: ComposerDraftStore? = null,
    private val persistenceScope: CoroutineScope? = null,
    initialRevision: Long = 1L,
    private val capabilityRepository: CapabilityRepository? = null,
    private val capabilityRefreshMaxAttempts: Int = DEFAULT_CAPABILITY_REFRESH_ATTEMPTS,
    private val capabilityRefreshDelay: suspend () -> Unit = {
        delay(DEFAULT_CAPABILITY_REFRESH_INTERVAL_MILLIS)
    },
    private val planningRefreshDelay: suspend () -> Unit = {
        delay(DEFAULT_PLANNING_REFRESH_INTERVAL_MILLIS)
    },
    private val generationRecoveryRepository: GenerationRecoveryRepository? = null,
    private val generationPollDelay: suspend () -> Unit = {
        delay(DEFAULT_GENERATION_POLL_INTERVAL_MILLIS)
    },
    private val workspaceSyncDelay: suspend () -> Unit = {
        delay(DEFAULT_GENERATION_POLL_INTERVAL_MILLIS)
    },
) {
    init {
        // Zero attempts would make repeat run no fetch at all, leaving capability state stuck at
        // Loading.
        require(capabilityRefreshMaxAttempts > 0) { "Capability refresh attempts must be positive" }
    }

    // Capability state starts Unconfigured when no repository is given, so the UI never waits on a
    // fetch that refreshCapabilities would skip.
    internal val mutableState = MutableStateFlow(
        ChatUiState(
            projectId = projectId,
            currentRevision = initialRevision,
            capabilityState = if (capabilityRepository == null) ChatCapabilityState.Unconfigured else ChatCapabilityState.Loading,
        ),
    )
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    // Each mutex serializes one kind of work: workspace polling, draft commands, message sends,
    // capability fetches, composer writes, planning refresh loops, planning stream subscriptions
    // and generation tracking. They are independent, so different kinds of work still interleave.
    private val workspaceSyncMutex = Mutex()
    // Maps a job whose cancel was submitted to the command id returned for it.
    // reconcileNonMessageCommands uses this to spot a terminal delivery failure of that command
    // and unmark the job.
    private val cancellationCommands: MutableMap<JobId, CreationCommandId> = LinkedHashMap()
    // Links a planning message's client operation id to the story-plan job last seen for it, so
    // reconcileDisplacedPlanningJob can query the job directly once it leaves the workspace.
    // settlePlanningJob removes the entry when the operation settles.
    private val trackedPlanningJobs: MutableMap<ClientOperationId, JobId> = LinkedHashMap()
    private val draftMutationMutex = Mutex()
    private val messageSubmissionMutex = Mutex()
    private val capabilityRefreshMutex = Mutex()
    private val composerPersistenceMutex = Mutex()
    private val planningRefreshMutex = Mutex()
    private val planningStreamSubscriptionMutex = Mutex()
    private val generationTrackingMutex = Mutex()
    // Set by compareAndSet before the tracking mutex is taken, so a second caller returns at once
    // instead of queuing behind the running tracker.
    private val generationTrackingActive = AtomicBoolean(false)
    // Bumped on each persistComposer call; a launched write only runs if its captured value is
    // still the latest.
    private val composerPersistenceGeneration = AtomicLong()
    // Set by any local composer edit, so restoreComposer cannot overwrite what the user typed with
    // a stored draft that finished loading later.
    private var composerEditedLocally = false
    // The most recently launched composer write; awaitComposerPersistence joins only this one.
    private var composerPersistenceJob: Job? = null
    // Story-plan job followed for the project's first plan while no message operation is pending;
    // cleared once that job settles.
    private var initialPlanningJobId: JobId? = null
    // The last message attempt, kept until a submit succeeds, so a retry with identical content
    // reuses its client operation id.
    private var pendingMessageOperation: PendingMessageOperation? = null
    // The revision a planned draft must exceed, paired with the operation id below. Both are set
    // after a send or from the command ledger, and clearPendingPlanning clears them together.
    private var pendingPlanningAfterRevision: Long? = null
    private var pendingPlanningOperationId: ClientOperationId? = null

    // Polls the workspace for as long as the calling coroutine is active, holding the sync lock so
    // only one poll loop runs. Each success clears the sync failure, reconciles the workspace and
    // then checks for a displaced planning job. Each failure is recorded without stopping the
    // loop.
    suspend fun synchronizeWorkspaceWhileVisible() = workspaceSyncMutex.withLock {
        while (currentCoroutineContext().isActive) {
            when (val result = repository.refresh(mutableState.value.projectId)) {
                is CreationResult.Success -> mutableState.update {
                    it.copy(workspaceSyncFailure = null)
                }.also {
                    // onWorkspace runs first, so reconcileDisplacedPlanningJob compares against
                    // the state that now holds this workspace.
                    onWorkspace(result.value)
                    reconcileDisplacedPlanningJob(result.value)
                }
                is CreationResult.Failure -> mutableState.update {
                    it.copy(workspaceSyncFailure = result.reason)
                }
            }
            // Polling stops once the server reports an incompatible workspace protocol.
            val workspaceSyncFailure = mutableState.value.workspaceSyncFailure
            if (
                workspaceSyncFailure is CreationFailure.Rejected &&
                workspaceSyncFailure.code == "workspace_protocol_invalid"
            ) break
            // The wait comes after the refresh, so the first fetch runs immediately on entry.
            workspaceSyncDelay()
        }
    }

    // Fetches the capabilities under the refresh lock, retrying only offline failures
    // until the attempt budget is spent.
    suspend fun refreshCapabilities() {
        val capabilityRepository = capabilityRepository ?: return
        capabilityRefreshMutex.withLock {
            mutableState.update {
                it.copy(
                    capabilityState = ChatCapabilityState.Loading,
                )
            }

            // Worked example with the default three attempts and Offline every time: fetches run
            // at attempts 0, 1 and 2 with two delays between them, and the state ends
            // Failed(Offline). Any failure other than Offline stops after its first fetch.
            repeat(capabilityRefreshMaxAttempts) { attempt ->
                val result = capabilityRepository.fetch()
                when (result) {
                    is CreationResult.Success -> {
                        mutableState.update {
                            it.copy(
                                capabilityState = ChatCapabilityState.Ready(result.value),
                            )
                        }
                        // Leaves refreshCapabilities itself. repeat and withLock are inline, so
                        // this return also releases the lock.
                        return
                    }

                    is CreationResult.Failure -> {
                        // The failure is published before any retry, so between attempts observers
                        // see Failed rather than Loading.
                        mutableState.update {
                            it.copy(
                                capabilityState = ChatCapabilityState.Failed(result.reason),
                            )
                        }
                        val isTransientOffline = result.reason == CreationFailure.Offline
                        if (!isTransientOffline || attempt + 1 >= capabilityRefreshMaxAttempts) {
                            return
                        }
                        capabilityRefreshDelay()
                    }
                }
            }
        }
    }

    // Refreshes the workspace in a loop until the awaited planning outcome is known, under the
    // planning refresh lock. With a pending operation id it follows that message's story-plan job,
    // and it stops once the pending id changes. With none it watches the active or latest
    // story-plan job, which covers the project's first plan. Each pass publishes
    // Refreshing(attempt); the loop ends by completing or failing planning, or on a refresh
    // failure that is not retryable.
    suspend fun refreshPlanningUntilSettled(afterRevision: Long?) {
        planningRefreshMutex.withLock {
            // Captured once. The loop exits as soon as the field no longer matches, meaning a
            // settle cleared it or another operation replaced it.
            val expectedOperationId = pendingPlanningOperationId
            // The revision a new draft must exceed: the argument, else the pending one, else the
            // current revision.
            val afterRevision = afterRevision ?: pendingPlanningAfterRevision ?: mutableState.value.currentRevision
            var attempt = 0L
            // Story-plan job id seen before this loop. With no operation id, a latest job equal to
            // it counts as older than the current action.
            var storyJobId = mutableState.value.workspace?.latestStoryPlanJob?.id
            var observedPlanningAction = false
            var previousJobId: JobId? = null
            try {
                while (expectedOperationId == null || pendingPlanningOperationId == expectedOperationId) {
                    // Saturating counter, so the attempt number shown never wraps past
                    // Long.MAX_VALUE.
                    if (attempt < Long.MAX_VALUE) {
                        attempt += 1
                    }
                    mutableState.update { state ->
                        state.copy(planningRefresh = PlanningRefreshState.Refreshing(attempt))
                    }
                    val result = repository.refresh(mutableState.value.projectId)
                    // Re-checked after the suspending refresh, because the pending operation may
                    // have changed while it ran; a result for a replaced operation is dropped.
                    if (expectedOperationId != null && pendingPlanningOperationId != expectedOperationId) break
                    when (result) {
                        is CreationResult.Success -> {
                            onWorkspace(result.value)
                            val draft = result.value.draft
                            val firstObservation = !observedPlanningAction
                            observedPlanningAction = true
                            // Prefers the job tracked on an earlier pass through previousJobId.
                            // Otherwise, with an operation id, it finds the story-plan job whose
                            // source message carries that id.
                            val active = when (expectedOperationId) {
                                null -> result.value.storyPlanJob(previousJobId)
                                else -> result.value.storyPlanJob(expectedOperationId, previousJobId)
                            }
                            // Without an operation id and no tracked job, falls back to an active
                            // story-plan job, then to the latest one if the filter below accepts
                            // it. With an operation id there is no fallback, so an unmatched
                            // message simply waits for later passes.
                            val settledJob = active ?: when (expectedOperationId) {
                                null -> result.value.activeStoryPlanJob() ?: result.value.latestStoryPlanJob
                                    ?.takeIf { job ->
                                        // While the draft is still the initial placeholder any latest job counts;
                                        // otherwise only a job other than the one seen when refreshing began.
                                        val stillPlaceholder = draft != null && draft.isInitialPlanningPlaceholder()
                                        val beforeCurrentAction = firstObservation ||
                                                storyJobId != null && job.id == storyJobId
                                        stillPlaceholder || !beforeCurrentAction
                                    }
                                else -> null
                            }
                            // Remembers the job, so later passes track it by id even if the
                            // message lookup stops matching.
                            previousJobId = settledJob?.id ?: previousJobId
                            // Each observed stage updates the phase label of the pending assistant
                            // reply.
                            settledJob?.stage?.let(::updatePendingPlanningPhase)
                            when (settledJob?.status) {
                                // Success settles for a message operation, or once the draft is no
                                // longer the untouched placeholder. A success that still leaves
                                // the placeholder draft keeps polling.
                                CreationJobStatus.SUCCEEDED -> if (expectedOperationId != null || draft?.isInitialPlanningPlaceholder() != true) {
                                    completePlanning(result.value.currentDraftRevision())
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                // A retryable failure keeps polling; only a final failure settles
                                // the loop.
                                CreationJobStatus.FAILED -> if (!settledJob.failureRetryable) {
                                    failPlanning(settledJob.planningFailure())
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                CreationJobStatus.CANCELED -> {
                                    failPlanning(CreationFailure.Rejected("story_plan_canceled", null, "retry"))
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                else -> Unit
                            }
                            // A draft newer than afterRevision that has scenes also settles the
                            // loop, even before a job status arrives. Example: afterRevision 4 and
                            // a refreshed draft at revision 5 with scenes completes planning at
                            // revision 5.
                            if (draft != null && draft.revision > afterRevision && draft.scenes.isNotEmpty()) {
                                completePlanning(draft.revision)
                                clearPendingPlanning(expectedOperationId)
                                break
                            }
                            // On the first pass with no operation and no matching job, a draft
                            // with real content or an already terminal latest job means nothing is
                            // being planned, so the loop completes at once. These exits hold no
                            // operation id, so there is nothing to clear from pending planning.
                            if (expectedOperationId == null && firstObservation && settledJob == null) {
                                if (draft?.hasUserOrPlannedContent() == true) {
                                    completePlanning(result.value.currentDraftRevision())
                                    break
                                }
                                if (result.value.latestStoryPlanJob?.status?.isTerminalStoryPlanStatus() == true) {
                                    completePlanning(result.value.currentDraftRevision())
                                    break
                                }
                            }
                            // Records the latest job seen on the first pass, so later passes can
                            // tell it apart from a new one.
                            if (firstObservation && storyJobId == null) {
                                storyJobId = result.value.latestStoryPlanJob?.id
                            }
                        }
                        is CreationResult.Failure ->
                            if (!result.reason.isRetryablePlanningRefreshFailure()) {
                                failPlanning(result.reason)
                                break
                            }
                    }
                    planningRefreshDelay()
                }
            } catch (cause: CancellationException) {
                mutableState.update { value ->
                    if (value.planningRefresh is PlanningRefreshState.Refreshing) {
                        value.copy(planningRefresh = PlanningRefreshState.Idle)
                    } else {
                        value
                    }
                }
                throw cause
            }
        }
    }

    // Loads the stored composer draft and applies it only if the user has not edited the composer
    // since start-up and the draft belongs to this project. The reference status is recomputed
    // against the current workspace, or CHECKING while none is loaded.
    suspend fun restoreComposer() {
        val store = composerDraftStore ?: return
        val draft = store.load(mutableState.value.projectId) ?: return
        mutableState.update { state ->
            if (composerEditedLocally || draft.projectId != state.projectId) {
                return@update state
            }
            state.copy(
                composerText = draft.text,
                composerReference = draft.reference,
                composerReferenceStatus = draft.reference.validationStatus(state.workspace),
            )
        }
    }

    // Joins only the most recently launched composer write.
    suspend fun awaitComposerPersistence() {
        composerPersistenceJob?.join()
    }

    // Applies a refreshed workspace and reconciles everything that depends on it: message and
    // proposal submission states, canceling and recoverable jobs, draft mutation and editor
    // settlement, highlighted scenes and the undo target. Workspaces of another project, or with
    // an older workspace revision, are ignored. Planning reconciliation runs afterwards, and a
    // planning rejection on the message submission is cleared once nothing blocks new planning.
    internal fun onWorkspace(workspace: ProjectWorkspace) {
        // An older workspace revision never replaces a newer one. With no previous workspace the
        // bound is Long.MIN_VALUE, so the first workspace always applies.
        mutableState.update { previous ->
            if (workspace.project.id != previous.projectId ||
                workspace.workspaceRevision < (previous.workspace?.workspaceRevision ?: Long.MIN_VALUE)
            ) {
                previous
            } else if (
                // Same revision with unchanged content: nothing to reconcile.
                workspace.workspaceRevision == previous.workspace?.workspaceRevision &&
                workspace.latestStoryPlanJob == previous.workspace?.latestStoryPlanJob &&
                workspace.messages == previous.workspace?.messages &&
                workspace.activeJobs == previous.workspace?.activeJobs &&
                workspace.pendingProposals == previous.workspace?.pendingProposals &&
                workspace.draft == previous.workspace?.draft
            ) {
                previous
            } else {
                // Scene executions are made stable before anything else reads them, so a scene
                // does not fall back from success when its latest execution has not succeeded.
                val stableWorkspace = workspace.withStableSceneProgress(previous.workspace)
                val previousDraft = previous.workspace?.draft
                val currentDraft = stableWorkspace.draft
                // Scene ids whose content changed in a newer draft revision. An empty result keeps
                // the previous highlight set below.
                val changedSceneIds = changedSceneIds(previousDraft, currentDraft)
                // The previous draft's id becomes the undo target only when the new draft is a
                // newer child of it.
                val targetRevisionId = undoTargetRevisionId(previousDraft, currentDraft)
                // Falls back to the project's current revision when the workspace has no draft.
                val revision = currentDraft?.revision ?: stableWorkspace.project.currentRevision
                // A queued message submission is finished once the server workspace lists a
                // message carrying the pending planning operation id.
                val submitted = (previous.messageSubmission as? MessageSubmissionState.Queued)
                    ?.takeIf { pendingPlanningOperationId != null && stableWorkspace.messages.any { message ->
                        message.clientOperationId == pendingPlanningOperationId
                    } }
                // Client operation ids of all server messages; reconcileWorkspace settles each
                // optimistic message that matches one.
                val assistantIds = stableWorkspace.messages.mapNotNull { it.clientOperationId }
                    .toSet()
                // The planning job to restore from: the last active story-plan job, else a latest
                // story-plan job that failed retryably.
                val latestPlanningJob = stableWorkspace.activeJobs.lastOrNull { it.kind == CreationJobKind.STORY_PLAN }
                    ?: stableWorkspace.latestStoryPlanJob?.takeIf { job ->
                        job.kind == CreationJobKind.STORY_PLAN && job.status == CreationJobStatus.FAILED && job.failureRetryable
                    }
                // Operation id of the message that started that job, so a pending assistant reply
                // can be restored, for example after the view is recreated.
                val pendingPlanningMessageId = latestPlanningJob?.let { planningJob ->
                    stableWorkspace.messages.lastOrNull { it.id == planningJob.sourceMessageId }?.clientOperationId
                }
                val reconciledInteraction = previous.interaction
                    .reconcileWorkspace(assistantIds)
                    .let { interaction ->
                        if (interaction.awaitingWorkspaceRevision == null && pendingPlanningMessageId != null) {
                            interaction.restorePending(pendingPlanningMessageId) ?: interaction
                        } else {
                            interaction
                        }
                    }
                // A draft mutation that is awaiting the workspace, or whose sync failed, counts as
                // applied once this revision reaches its applied revision. Example:
                // AwaitingWorkspace with appliedRevision 7 settles on revision 7 or 8, but not on
                // 6.
                val appliedOperationId = when (val mutation = previous.draftMutation) {
                    is DraftMutationState.AwaitingWorkspace ->
                        mutation.clientOperationId.takeIf { revision >= mutation.appliedRevision }
                    is DraftMutationState.SyncFailed ->
                        mutation.clientOperationId.takeIf { revision >= mutation.appliedRevision }
                    else -> null
                }
                // The copy also re-validates the composer reference and drops a queued proposal
                // decision once its proposal leaves the pending list. It keeps only the canceling
                // job ids whose job is still listed, and rebuilds recoverableSceneIds from the
                // failed scene executions of each active job.
                previous.copy(
                workspace = stableWorkspace,
                currentRevision = revision,
                messageSubmission = if (submitted == null) previous.messageSubmission else MessageSubmissionState.Idle,
                composerReferenceStatus = previous.composerReference.validationStatus(stableWorkspace),
                proposalDecision = when (val decision = previous.proposalDecision) {
                    is ProposalDecisionState.Queued -> if (
                        stableWorkspace.pendingProposals.any { it.id == decision.proposalId }
                    ) decision else ProposalDecisionState.Idle
                    else -> decision
                },
                cancelingJobIds = previous.cancelingJobIds.filter { jobId ->
                    (stableWorkspace.activeJobs + listOfNotNull(stableWorkspace.latestStoryPlanJob)).any {
                        // A job stays marked canceling only while it is listed with a non-terminal
                        // status.
                        it.id == jobId && !it.status.isTerminalStoryPlanStatus()
                    }
                }.toSet(),
                recoverableSceneIds = stableWorkspace.activeJobs.mapNotNull { job ->
                    job.sceneExecutions
                        .filter { it.status == SceneExecutionStatus.FAILED }
                        .mapTo(mutableSetOf()) { it.sceneId }
                        .takeIf { it.isNotEmpty() }
                        ?.let { job.id to it }
                }.toMap(),
                draftMutation = if (appliedOperationId == null) {
                    previous.draftMutation
                } else {
                    // Settling the mutation also closes any editor submitted under that operation
                    // id, through sceneAssetEdit and sceneEdit below.
                    DraftMutationState.Idle
                },
                // Edits whose operation matches the applied mutation are settled.
                sceneAssetEdit = previous.sceneAssetEdit?.takeUnless { it.clientOperationId == appliedOperationId },
                sceneEdit = previous.sceneEdit?.takeUnless { it.clientOperationId == appliedOperationId },
                    interaction = reconciledInteraction,
                    changedSceneIds = changedSceneIds.ifEmpty { previous.changedSceneIds },
                    undoTargetRevisionId = targetRevisionId ?: previous.undoTargetRevisionId,
                )
            }
        }
        // Receives the raw workspace. reconcilePlanningWorkspace compares its revision with the
        // state just updated, so a workspace skipped above for being older is skipped there too.
        reconcilePlanningWorkspace(workspace)
        // Clear planning rejections once no planning message is left unsettled.
        mutableState.update { state ->
            val planningRejection = (state.messageSubmission as? MessageSubmissionState.Failed)
                ?.reason as? CreationFailure.Rejected
            // Only the two codes set by sendMessage's planning guard are cleared automatically;
            // other failures stay until the user acts.
            if (planningRejection?.code in setOf("planning_in_progress", "provider_submission_unknown") &&
                !hasUnsettledPlanningMessage(state)
            ) {
                state.copy(messageSubmission = MessageSubmissionState.Idle)
            } else {
                state
            }
        }
    }

    // Settles planning from a workspace snapshot without refreshing. With a pending or assistant
    // operation id it follows that message's story-plan job and records the job in
    // trackedPlanningJobs. With none it takes the initial-planning path.
    private fun reconcilePlanningWorkspace(workspace: ProjectWorkspace) {
        // Workspaces older than the applied one are skipped; a missing workspace counts as
        // revision 0.
        if (workspace.workspaceRevision < (mutableState.value.workspace?.workspaceRevision ?: 0L)) return
        val activeOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        if (activeOperationId == null) {
            reconcileInitialPlanning(workspace)
            return
        }
        // No job yet for this operation means there is nothing to settle on this pass.
        val job = workspace.storyPlanJob(activeOperationId, null) ?: return
        trackedPlanningJobs[activeOperationId] = job.id
        settlePlanningJob(activeOperationId, job, workspace)
    }

    // Picks the job for the project's first plan: the job already remembered in
    // initialPlanningJobId if it is still visible. Otherwise, and only while the draft is the
    // untouched placeholder, it takes the latest story-plan job. When a remembered job is no
    // longer visible nothing happens here; reconcileDisplacedPlanningJob looks it up instead.
    private fun reconcileInitialPlanning(workspace: ProjectWorkspace) {
        val placeholderPlan = workspace.draft?.isInitialPlanningPlaceholder() == true
        val activeJobId = initialPlanningJobId
        val job = activeJobId?.let { workspace.storyPlanJob(it) } ?: run {
            if (placeholderPlan) {
                workspace.latestStoryPlanJob?.takeIf { activeJobId == null && placeholderPlan }
                    ?.takeIf { it.kind == CreationJobKind.STORY_PLAN }
            } else null
        } ?: return
        initialPlanningJobId = job.id
        settleInitialPlanningJob(job, workspace)
    }

    // Success completes planning only once the draft holds real content other than the
    // placeholder. A retryable failure is left alone; a final failure or a cancel fails planning.
    // initialPlanningJobId is cleared only when the job settles, so an unsettled job is checked
    // again on the next workspace.
    private fun settleInitialPlanningJob(job: CreationJob, workspace: ProjectWorkspace) {
        val placeholderPlan = workspace.draft?.isInitialPlanningPlaceholder() ?: false
        when (job.status) {
            CreationJobStatus.SUCCEEDED -> {
                if (!placeholderPlan && workspace.draft?.hasUserOrPlannedContent() == true) {
                    completePlanning(workspace.currentDraftRevision())
                    initialPlanningJobId = null
                }
            }
            CreationJobStatus.FAILED -> {
                if (!job.failureRetryable) {
                    failPlanning(job.planningFailure())
                    initialPlanningJobId = null
                }
            }
            CreationJobStatus.CANCELED -> {
                failPlanning(CreationFailure.Rejected("story_plan_canceled", null, "retry"))
                initialPlanningJobId = null
            }
            else -> Unit
        }
    }

    // Recovers a story-plan job that is no longer visible in the workspace: it is looked up
    // through the recovery repository and, once terminal and not retryable, the workspace is
    // refreshed and the job settled.
    private suspend fun reconcileDisplacedPlanningJob(workspace: ProjectWorkspace) {
        // Other projects and stale workspaces are skipped, as in onWorkspace.
        val state = mutableState.value
        if (workspace.project.id != state.projectId) {
            return
        }
        if (workspace.workspaceRevision < (state.workspace?.workspaceRevision ?: 0L)) {
            return
        }
        val pendingOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        // Message path. It only proceeds when the operation's job has left the workspace and a job
        // id was tracked for it earlier.
        if (pendingOperationId != null) {
            if (workspace.storyPlanJob(pendingOperationId, null) != null) {
                return
            }
            val trackedJobId = trackedPlanningJobs[pendingOperationId] ?: return
            val recovery = generationRecoveryRepository ?: return
            // A lookup failure is shown as jobActionFailure and tried again on the next sync pass.
            val job = when (val result = recovery.getJob(trackedJobId)) {
                is CreationResult.Success -> result.value
                is CreationResult.Failure -> {
                    mutableState.update { it.copy(jobActionFailure = result.reason) }
                    return
                }
            }
            // Only a terminal, non-retryable story-plan job of this project is settled here;
            // anything else waits for a later pass.
            if (job.projectId != workspace.project.id ||
                job.kind != CreationJobKind.STORY_PLAN ||
                !job.status.isTerminalStoryPlanStatus() ||
                job.failureRetryable
            ) {
                return
            }
            // A fresh workspace is fetched, so settlement uses the draft revision the finished job
            // produced.
            when (val refreshed = repository.refresh(workspace.project.id)) {
                is CreationResult.Success -> {
                    val refreshedWorkspace = refreshed.value
                    mutableState.update { it.copy(jobActionFailure = null) }
                    onWorkspace(refreshedWorkspace)
                    settlePlanningJob(pendingOperationId, job, refreshedWorkspace)
                }
                is CreationResult.Failure -> {
                    mutableState.update { it.copy(jobActionFailure = refreshed.reason) }
                }
            }
            return
        }

        // Initial-plan path, used when no message operation is pending.
        val initialJobId = initialPlanningJobId ?: return
        if (workspace.storyPlanJob(initialJobId) != null) {
            return
        }
        val recovery = generationRecoveryRepository ?: return
        val job = when (val result = recovery.getJob(initialJobId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> {
                mutableState.update { it.copy(jobActionFailure = result.reason) }
                return
            }
        }
        // Ignores an answer from the recovery repository that names a different job.
        if (job.id != initialJobId) {
            return
        }
        if (job.projectId != workspace.project.id ||
            job.kind != CreationJobKind.STORY_PLAN ||
            !job.status.isTerminalStoryPlanStatus() ||
            job.failureRetryable
        ) {
            return
        }
        // A newer planning request has taken over; leave the initial job alone.
        if (pendingPlanningOperationId != null || mutableState.value.interaction.assistantPending != null) {
            return
        }
        when (val refreshed = repository.refresh(workspace.project.id)) {
            is CreationResult.Success -> {
                val refreshedWorkspace = refreshed.value
                mutableState.update { it.copy(jobActionFailure = null) }
                onWorkspace(refreshedWorkspace)
                // Conditions are checked again after the suspending refresh, because a message
                // send or another settle may have run in the meantime.
                if (initialPlanningJobId == initialJobId &&
                    pendingPlanningOperationId == null &&
                    mutableState.value.interaction.assistantPending == null &&
                    refreshedWorkspace.workspaceRevision >= (mutableState.value.workspace?.workspaceRevision ?: 0L)
                ) {
                    settleInitialPlanningJob(job, refreshedWorkspace)
                }
            }
            is CreationResult.Failure -> {
                mutableState.update { it.copy(jobActionFailure = refreshed.reason) }
            }
        }
    }

    // Settles a message's planning from its job status, but only if that operation is still the
    // pending one. Success completes at the workspace's draft revision. A retryable failure only
    // shows the retrying phase. A final failure or a cancel fails planning. Queued or running jobs
    // return unchanged; settled operations are cleared from pending planning and from
    // trackedPlanningJobs.
    private fun settlePlanningJob(operationId: ClientOperationId, job: CreationJob, workspace: ProjectWorkspace) {
        val pendingOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        if (pendingOperationId != operationId) {
            return
        }
        when (job.status) {
            CreationJobStatus.SUCCEEDED -> completePlanning(workspace.currentDraftRevision())
            CreationJobStatus.FAILED -> {
                if (job.failureRetryable) {
                    updatePendingPlanningPhase("retrying")
                    return
                }
                failPlanning(job.planningFailure())
            }
            CreationJobStatus.CANCELED -> failPlanning(
                CreationFailure.Rejected("story_plan_canceled", null, "retry"),
            )
            else -> return
        }
        clearPendingPlanning(operationId)
        trackedPlanningJobs.remove(operationId)
    }

    /**
     * Applies pending command ledger entries.
     *
     * Chat messages of this project that the server workspace does not hold yet
     * become optimistic messages, and the queued message submission follows the
     * matching command.
     */
    fun onPendingCommands(commands: List<PendingCreationCommand>) {
        // Cancel and proposal commands are reconciled first, outside the message state update.
        reconcileNonMessageCommands(commands)
        // Written inside the update lambda and applied after it; update may run the lambda more
        // than once, and only the last run's value is used.
        var pendingPlanning: Pair<ClientOperationId, Long>? = null
        mutableState.update { state ->
            val serverMessageIds = state.workspace?.messages.orEmpty()
                .mapNotNull { it.clientOperationId }
                .toSet()
            // Chat commands for this project whose message the server workspace does not list yet.
            val unsettledOperations = commands.filter { command ->
                val message = command.chatMessage
                message != null &&
                    message.projectId == state.projectId &&
                    message.clientOperationId !in serverMessageIds
            }
            // Each becomes an optimistic message, marked FAILED when its command ended in a
            // terminal delivery failure.
            var interaction = unsettledOperations.fold(state.interaction) { current, command ->
                val message = requireNotNull(command.chatMessage)
                current.addOptimisticMessage(
                    clientOperationId = message.clientOperationId,
                    text = message.text,
                    references = message.references,
                ).let { next ->
                    if (!command.isTerminalDeliveryFailure()) {
                        next
                    } else {
                        next.markDelivery(message.clientOperationId, OptimisticDelivery.FAILED)
                    }
                }
            }
            // Optimistic messages the server already holds are then settled.
            interaction = interaction.reconcileWorkspace(serverMessageIds)
            val submittedCommand = state.messageSubmission.let { submission ->
                if (submission is MessageSubmissionState.Queued) {
                    commands.firstOrNull { it.id == submission.receipt.commandId }
                } else {
                    null
                }
            }
            if (state.messageSubmission is MessageSubmissionState.Queued && submittedCommand == null) {
                // A queued submission whose command is no longer pending keeps its state.
                return@update state.copy(interaction = interaction)
            }
            // Picks the command that drives the submission state: the queued submission's command
            // unless it failed terminally, then the last unsettled command still deliverable, then
            // the last unsettled one, then the queued command even if it failed. With none, only
            // the new interaction is stored.
            val command = submittedCommand?.takeUnless { it.isTerminalDeliveryFailure() }
                ?: unsettledOperations.lastOrNull { !it.isTerminalDeliveryFailure() }
                ?: unsettledOperations.lastOrNull()
                ?: submittedCommand
                ?: return@update state.copy(interaction = interaction)
            // The operation id comes from the command's chat message, or from the queued
            // submission when the command is that submission's own.
            val operationId = command.chatMessage?.clientOperationId
                ?: (state.messageSubmission as? MessageSubmissionState.Queued)
                    ?.clientOperationId
                    ?.takeIf { command.id == (state.messageSubmission as MessageSubmissionState.Queued).receipt.commandId }
            val messageSubmission = MessageSubmissionState.Queued(
                receipt = CommandReceipt(command.id, command.status),
                lastFailureCode = command.lastFailureCode,
                clientOperationId = operationId,
            )
            // On a terminal failure the submission becomes Failed with retry_message, and the
            // optimistic message is marked FAILED when its id is known.
            if (command.isTerminalDeliveryFailure()) {
                val failure = CreationFailure.Rejected(
                    code = command.lastFailureCode ?: "message_submission_failed",
                    requestId = null,
                    userAction = "retry_message",
                )
                val failedOperationId = operationId ?: return@update state.copy(
                    messageSubmission = MessageSubmissionState.Failed(failure),
                    interaction = interaction,
                )
                state.copy(
                    messageSubmission = MessageSubmissionState.Failed(failure),
                    interaction = interaction.markDelivery(failedOperationId, OptimisticDelivery.FAILED),
                )
            } else {
                // A deliverable chat command makes its message the awaited planning operation,
                // with the revision it expected.
                command.chatMessage?.let { message ->
                    pendingPlanning = message.clientOperationId to message.expectedRevision
                }
                state.copy(
                    messageSubmission = messageSubmission,
                    interaction = interaction,
                )
            }
        }
        // The planning fields are set only after the update, from the last run's value.
        pendingPlanning?.let { (operationId, afterRevision) ->
            pendingPlanningOperationId = operationId
            pendingPlanningAfterRevision = afterRevision
        }
    }

    fun clearSceneHighlights() = mutableState.update {
        it.copy(changedSceneIds = emptySet())
    }

    // Any composer edit also resets a loading quote, a quote awaiting confirmation, a blocked
    // quote or an unsent-input notice to Idle through afterComposerEdit. The new text is then
    // scheduled for persistence.
    fun onComposerChanged(text: String) {
        composerEditedLocally = true
        mutableState.update {
            it.copy(
                composerText = text,
                generation = it.generation.afterComposerEdit(),
            )
        }
        persistComposer()
    }

    // Only a scene of the revision currently shown can be referenced. The reference is marked
    // VALID without a lookup, and agent override is switched off whenever the reference changes.
    fun referenceScene(sceneId: SceneId, revision: Long) {
        val current = mutableState.value
        if (revision != current.currentRevision) return
        composerEditedLocally = true
        mutableState.update {
            it.copy(
                composerReference = MessageReference.Scene(sceneId, revision),
                composerReferenceStatus = ComposerReferenceStatus.VALID,
                allowAgentOverrideUserEdits = false,
            )
        }
        persistComposer()
    }

    // Needs a loaded draft whose revision matches both the argument and the current revision, plus
    // a scene with that id. Blank composer text is replaced with a default request text; existing
    // text is kept.
    fun requestDirectorEdit(sceneId: SceneId, revision: Long) {
        val current = mutableState.value
        val draft = current.workspace?.draft ?: return
        if (revision != current.currentRevision || revision != draft.revision) return
        if (draft.scenes.none { it.id == sceneId }) return
        composerEditedLocally = true
        mutableState.update {
            it.copy(
                composerText = it.composerText.ifBlank { "请调整这一镜的导演设计，包括节奏、景别、运镜、动作或声音。" },
                composerReference = MessageReference.Scene(sceneId, revision),
                composerReferenceStatus = ComposerReferenceStatus.VALID,
                allowAgentOverrideUserEdits = false,
            )
        }
        persistComposer()
    }

    // Also switches off agent override, which is tied to a scene reference.
    fun clearReference() {
        composerEditedLocally = true
        mutableState.update {
            it.copy(
                composerReference = null,
                composerReferenceStatus = ComposerReferenceStatus.NONE,
                allowAgentOverrideUserEdits = false,
            )
        }
        persistComposer()
    }

    // Override can only be on while a VALID scene reference is set; with any other reference, or
    // none, it stays false.
    fun setAllowAgentOverrideUserEdits(allowed: Boolean) = mutableState.update {
        it.copy(
            allowAgentOverrideUserEdits = allowed &&
                it.composerReference is MessageReference.Scene &&
                it.composerReferenceStatus == ComposerReferenceStatus.VALID,
        )
    }

    fun toggleComposerAsset(assetId: ProjectAssetId) {
        val state = mutableState.value
        // Only ready image assets of the workspace can be attached.
        if (
            state.workspace?.assets.orEmpty().none {
                it.id == assetId &&
                    it.mediaType == ProjectAssetMediaType.IMAGE &&
                    it.ingestStatus == ProjectAssetIngestStatus.READY
            }
        ) return
        // At most 9 assets may be attached: adding a tenth is ignored, while removing always
        // works. The size check is repeated inside update against the latest list.
        mutableState.update { current ->
            if (
                assetId !in current.composerAssetIds &&
                current.composerAssetIds.size >= 9
            ) {
                current
            } else {
                current.copy(
                    composerAssetIds = assetId.let { id ->
                        if (id in current.composerAssetIds) current.composerAssetIds - id else current.composerAssetIds + id
                    },
                )
            }
        }
    }

    fun clearComposerAsset(assetId: ProjectAssetId) = mutableState.update {
        it.copy(composerAssetIds = it.composerAssetIds - assetId)
    }

    // Applies one planning stream event to the interaction and the planning refresh state. Events
    // of the awaited operation may finish a queued submission, complete or fail the refresh, and
    // clear pending planning. A retryable failure code of the awaited operation leaves the
    // interaction unchanged, so the assistant reply keeps waiting.
    fun onPlanningStreamEvent(event: PlanningStreamEvent) {
        val previous = mutableState.value
        // Whether the event belongs to the operation being awaited, matched by pending id or by
        // the pending assistant reply.
        val pendingWasQueued = pendingPlanningOperationId == event.clientOperationId ||
            previous.interaction.assistantPending?.clientOperationId == event.clientOperationId
        val shouldClosePlanning = event is PlanningStreamEvent.Completed ||
            event is PlanningStreamEvent.Failed ||
            event is PlanningStreamEvent.Canceled
        // Terminal events of another operation are ignored once a refresh is in progress.
        if (shouldClosePlanning && !pendingWasQueued && previous.planningRefresh != PlanningRefreshState.Idle) return
        // Failures with a code from RETRYABLE_PLANNING_FAILURE_CODES for the awaited operation are
        // treated as transient.
        val retryableFailed = event.isPotentiallyRetryablePlanningFailure() && pendingWasQueued
        mutableState.update { current ->
            val markDelivery = current.messageSubmission is MessageSubmissionState.Queued &&
                pendingPlanningOperationId == event.clientOperationId
            val interaction = if (markDelivery) {
                current.interaction.markDelivery(event.clientOperationId, OptimisticDelivery.SENT)
            } else {
                current.interaction
            }.let { if (retryableFailed) it else it.reduce(event) }
            // Completed uses the event's workspace revision when present, else the current
            // revision.
            val nextRefresh = when {
                event is PlanningStreamEvent.Completed && pendingWasQueued ->
                    PlanningRefreshState.Completed(
                        event.workspaceRevision ?: current.currentRevision,
                    )

                event is PlanningStreamEvent.Failed && !retryableFailed ->
                    PlanningRefreshState.Failed(
                        CreationFailure.Rejected(
                            code = event.errorCode ?: "planning_failed",
                            requestId = null,
                            userAction = "retry_message",
                            diagnosticId = event.diagnosticId,
                            failureStage = event.failureStage,
                            violationCode = event.violationCode,
                            fieldPath = event.fieldPath,
                        ),
                    )

                event is PlanningStreamEvent.Canceled && pendingWasQueued ->
                    PlanningRefreshState.Failed(
                        CreationFailure.Rejected(
                            "story_plan_canceled",
                            null,
                            userAction = "retry",
                        ),
                    )

                else -> current.planningRefresh
            }
            current.copy(
                messageSubmission =
                    if (markDelivery) MessageSubmissionState.Idle else current.messageSubmission,
                planningRefresh = nextRefresh,
                interaction = interaction,
            )
        }
        // clearPendingPlanning only acts when the event's id is the pending one.
        if (
            event is PlanningStreamEvent.Completed ||
            (event is PlanningStreamEvent.Failed && !retryableFailed) ||
            event is PlanningStreamEvent.Canceled
        ) {
            clearPendingPlanning(event.clientOperationId)
        }
    }

    // Collects planning events for one operation until the flow ends or the caller is cancelled.
    // It resumes after the last sequence the pending assistant reply has seen, or 0 for a fresh
    // operation. Events with no UI form are dropped.
    suspend fun observePlanningStream(clientOperationId: ClientOperationId) {
        // Resume after the last sequence already seen for this operation.
        val lastSequence = mutableState.value.interaction.assistantPending
            ?.takeIf { it.clientOperationId == clientOperationId }
            ?.lastSequence ?: 0L
        repository.observePlanningEvents(
            projectId = mutableState.value.projectId,
            clientOperationId = clientOperationId,
            afterSequence = lastSequence,
        ).mapNotNull { it.toUiEvent() }.collect(::onPlanningStreamEvent)
    }

    // Opens the text editor on the scene as found in the current draft, not on the caller's copy.
    // It only opens when the draft is editable, no draft write is in flight, the scene is writable
    // and the revision matches both the state and the draft.
    fun beginSceneEdit(scene: DraftScene, revision: Long) {
        val snapshot = mutableState.value
        val draft = snapshot.workspace?.draft ?: return
        if (
            !StoryboardCurtainPolicy.canEditDraft(draft.scenes.size) ||
            snapshot.draftMutation.isWriteLocked() ||
            scene.isReadOnly ||
            revision != snapshot.currentRevision ||
            revision != draft.revision
        ) return
        val currentScene = draft.scenes.firstOrNull { it.id == scene.id } ?: return
        mutableState.update {
            it.copy(
                sceneEdit = SceneEditState(
                    scene = currentScene,
                    baseRevision = revision,
                    title = currentScene.title,
                    description = currentScene.description,
                    narration = currentScene.narration,
                    targetDurationMillis = currentScene.targetDurationMillis,
                ),
            )
        }
    }

    // Input is ignored while a save is submitting, and changing a field clears any earlier failure
    // and validation. MOTION_PROMPT is not editable here and leaves the editor unchanged.
    fun setSceneEditText(field: SceneTextField, value: String) {
        mutableState.update { current ->
            val edit = current.sceneEdit ?: return@update current
            if (edit.isSubmitting) return@update current
            current.copy(
                sceneEdit = when (field) {
                    SceneTextField.TITLE -> edit.copy(title = value, failure = null, validation = null)
                    SceneTextField.DESCRIPTION -> edit.copy(description = value, failure = null, validation = null)
                    SceneTextField.NARRATION -> edit.copy(narration = value, failure = null, validation = null)
                    SceneTextField.MOTION_PROMPT -> edit
                },
            )
        }
    }

    // Any value is accepted here; the 1 to 60 second range is only checked on save.
    fun setSceneEditDuration(targetDurationMillis: Long) {
        mutableState.update { current ->
            val edit = current.sceneEdit ?: return@update current
            if (edit.isSubmitting) return@update current
            current.copy(
                sceneEdit = edit.copy(
                    targetDurationMillis = targetDurationMillis,
                    failure = null,
                    validation = null,
                ),
            )
        }
    }

    // Saves the open text editor as one draft revision. A stale base revision or a duration
    // outside 1000..60000 ms is flagged without submitting. Unchanged fields produce no operations
    // and close the editor, and a draft write already in flight leaves the editor as it is.
    suspend fun saveSceneEdit() {
        val snapshot = mutableState.value
        val edit = snapshot.sceneEdit ?: return
        if (edit.isSubmitting) return
        if (edit.baseRevision != snapshot.currentRevision) {
            mutableState.update {
                it.copy(
                    sceneEdit = it.sceneEdit?.copy(validation = SceneEditValidation.STALE_REVISION),
                )
            }
            return
        }
        if (edit.targetDurationMillis !in 1_000L..60_000L) {
            mutableState.update {
                it.copy(
                    sceneEdit = it.sceneEdit?.copy(validation = SceneEditValidation.INVALID_DURATION),
                )
            }
            return
        }
        // Only fields that differ from the scene snapshot become operations. Example: changing
        // only the title gives a single UpdateSceneText for TITLE.
        val operations = buildList {
            if (edit.title != edit.scene.title)
                add(DraftOperation.UpdateSceneText(edit.scene.id, SceneTextField.TITLE, edit.title))
            if (edit.description != edit.scene.description)
                add(
                    DraftOperation.UpdateSceneText(
                        edit.scene.id,
                        SceneTextField.DESCRIPTION,
                        edit.description,
                    )
                )
            if (edit.narration != edit.scene.narration)
                add(DraftOperation.UpdateSceneText(edit.scene.id, SceneTextField.NARRATION, edit.narration))
            if (edit.targetDurationMillis != edit.scene.targetDurationMillis)
                add(DraftOperation.SetSceneDuration(edit.scene.id, edit.targetDurationMillis))
        }
        if (operations.isEmpty()) {
            dismissSceneEdit()
            return
        }
        // Checked after the operations are built, so an unchanged editor still closes while a
        // write is locked.
        if (snapshot.draftMutation.isWriteLocked()) return
        // The editor records this id, so every settlement path can find it by operation.
        val clientOperationId = clientOperationIdFactory()
        mutableState.update {
            it.copy(
                sceneEdit = it.sceneEdit?.copy(
                    isSubmitting = true,
                    failure = null,
                    validation = null,
                    clientOperationId = clientOperationId,
                ),
            )
        }
        when (
            val result = submitDraftRevision(
                CreationAction.CreateDraftRevision(
                    projectId = snapshot.projectId,
                    expectedRevision = edit.baseRevision,
                    operations = operations,
                    clientOperationId = clientOperationId,
                ),
            )
        ) {
            is CreationResult.Success -> {
                // Editors stay open while delivery of this same operation is still pending.
                val mutation = mutableState.value.draftMutation
                // On success the editor closes, unless submitDraftCommand left the mutation
                // PendingDelivery for this same operation; in that case
                // reconcilePendingDraftRevision closes it later.
                if (mutation !is DraftMutationState.PendingDelivery || mutation.clientOperationId != clientOperationId)
                    closeDraftEditors(clientOperationId)
            }

            is CreationResult.Failure -> {
                // SyncFailed means the revision was applied but the workspace could not show it
                // yet; the editor stays submitting until a retry syncs.
                if (mutableState.value.draftMutation is DraftMutationState.SyncFailed)
                    markDraftEditorsAwaitingSync(clientOperationId)
                else finishSceneEditFailure(clientOperationId, result.reason)
            }
        }
    }

    // An editor that is submitting cannot be dismissed.
    fun dismissSceneEdit() {
        mutableState.update {
            val edit = it.sceneEdit ?: return@update it
            if (edit.isSubmitting) return@update it
            it.copy(sceneEdit = null)
        }
    }

    // Inserts an empty scene with a default title, at the end by default. Positions outside
    // 0..size are ignored, and so are drafts that already hold 20 scenes.
    suspend fun insertScene(position: Int = mutableState.value.workspace?.draft?.scenes?.size ?: 0) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        if (position !in 0..draft.scenes.size) return
        if (draft.scenes.size >= 20) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = listOf(
                DraftOperation.InsertScene(
                    position = position,
                    title = "新分镜",
                    description = "",
                    narration = "",
                    targetDurationMillis = DEFAULT_SCENE_DURATION_MILLIS,
                ),
            ),
        )
    }

    suspend fun deleteScene(sceneId: SceneId) {
        deleteScenes(setOf(sceneId))
    }

    // Deletes the given scenes in one revision. The set must be non-empty, must leave at least one
    // scene, must name only existing scenes and must hold no read-only scene.
    suspend fun deleteScenes(sceneIds: Set<SceneId>) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        if (sceneIds.isEmpty() || sceneIds.size >= draft.scenes.size) return
        val targetScenes = draft.scenes.filter { sceneIds.contains(it.id) }
        // A size mismatch means some id is not in the draft.
        if (targetScenes.size != sceneIds.size) return
        if (targetScenes.any { it.isReadOnly }) return
        val operations = targetScenes.mapTo(mutableListOf<DraftOperation>()) { scene ->
            DraftOperation.DeleteScene(
                sceneId = scene.id,
            )
        }
        // Original-audio bindings of deleted scenes are dropped in the same revision through a
        // SetOutputSettings operation.
        val currentAudio = draft.outputSettings.audio
        val nextOriginalBindings = currentAudio.originalAudio
            .filterNot { sceneIds.contains(it.sceneId) }
        if (nextOriginalBindings.size != currentAudio.originalAudio.size) {
            // Automatic ducking is dropped once no kept original audio remains.
            val nextDucking = if (
                currentAudio.ducking is AudioDuckingRequest.Automatic &&
                nextOriginalBindings.none { it.mode == OriginalAudioModeRequest.KEEP }
            ) {
                AudioDuckingRequest.None
            } else {
                currentAudio.ducking
            }
            operations += DraftOperation.SetOutputSettings(
                settings = draft.outputSettings.copy(
                    audio = currentAudio.copy(
                        originalAudio = nextOriginalBindings,
                        ducking = nextDucking,
                    ),
                ),
            )
        }
        // Example: 20 deletions plus the output settings change make 21 operations, which is
        // refused.
        if (operations.size > 20) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = operations,
        )
    }

    // The target must be a valid index of the current scene list.
    suspend fun moveScene(sceneId: SceneId, targetPosition: Int) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        if (targetPosition !in draft.scenes.indices) return
        if (draft.scenes.none { it.id == sceneId }) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = listOf(
                DraftOperation.MoveScene(
                    sceneId = sceneId,
                    targetPosition = targetPosition,
                ),
            ),
        )
    }

    // Shared guard for structural edits. The call is dropped silently when no draft is loaded, the
    // draft is not editable, the revision moved on, a write is in flight or there is nothing to
    // do. Otherwise it submits with a fresh operation id and ignores the returned result, which
    // reaches the UI through draftMutation.
    private suspend fun submitDraftMutation(
        expectedRevision: Long,
        operations: List<DraftOperation>,
    ) {
        val snapshot = mutableState.value
        val workspace = snapshot.workspace ?: return
        val draft = workspace.draft ?: return
        if (!StoryboardCurtainPolicy.canEditDraft(draft.scenes.size)) return
        if (snapshot.currentRevision != expectedRevision || snapshot.draftMutation.isWriteLocked() || operations.isEmpty()) return

        val clientOperationId = clientOperationIdFactory()
        submitDraftRevision(
            CreationAction.CreateDraftRevision(
                projectId = snapshot.projectId,
                expectedRevision = expectedRevision,
                operations = operations,
                clientOperationId = clientOperationId,
            ),
        )
    }

    // Opens the asset editor seeded from the current scene: bound assets in position order with
    // duplicates collapsed, each asset's source range, and the scene's three modes.
    fun beginSceneAssetEdit(scene: DraftScene, revision: Long) {
        val snapshot = mutableState.value
        val workspace = snapshot.workspace ?: return
        val draft = workspace.draft ?: return
        if (!StoryboardCurtainPolicy.canEditDraft(draft.scenes.size)) return
        if (snapshot.draftMutation.isWriteLocked() || scene.isReadOnly) return
        if (revision != snapshot.currentRevision || revision != draft.revision) return
        val currentScene = draft.scenes.firstOrNull { it.id == scene.id } ?: return
        mutableState.update { current ->
            current.copy(
                sceneAssetEdit = SceneAssetEditState(
                    scene = currentScene,
                    baseRevision = revision,
                    selectedAssetIds = currentScene.bindings
                        .sortedBy { it.position }
                        .map { it.assetId }
                        .distinct(),
                    sourceRanges = currentScene.bindings.associate {
                        it.assetId to SceneSourceRangeInput(
                            sourceInMillis = it.sourceInMillis,
                            sourceOutMillis = it.sourceOutMillis,
                        )
                    },
                    sourceMode = currentScene.sourceMode,
                    generationMode = currentScene.generationMode,
                    providerInputMode = currentScene.providerInputMode,
                ),
            )
        }
    }

    // Removing always works. Adding needs fewer than 5 selected assets and a READY asset of known
    // media type in the workspace. New assets go to the end of the order.
    fun toggleSceneAsset(assetId: ProjectAssetId) {
        mutableState.update { snapshot ->
            val edit = snapshot.sceneAssetEdit ?: return@update snapshot
            if (edit.isSubmitting) return@update snapshot
            val selected = edit.selectedAssetIds
            val next = when {
                assetId in selected -> selected - assetId
                selected.size >= 5 -> return@update snapshot
                else -> {
                    val eligible = snapshot.workspace?.assets?.firstOrNull { it.id == assetId }?.let {
                        it.ingestStatus == ProjectAssetIngestStatus.READY &&
                            it.mediaType != ProjectAssetMediaType.UNKNOWN
                    } == true
                    if (!eligible) return@update snapshot
                    selected + assetId
                }
            }
            snapshot.copy(sceneAssetEdit = edit.copy(selectedAssetIds = next))
        }
    }

    // Moves a selected asset to targetIndex and returns whether anything moved. Unknown assets,
    // out-of-range targets, the same position and a submitting editor all return false. Example:
    // [a, b, c] moving c to 0 gives [c, a, b].
    fun moveSceneAsset(assetId: ProjectAssetId, targetIndex: Int): Boolean {
        var moved = false
        mutableState.update { snapshot ->
            val edit = snapshot.sceneAssetEdit ?: return@update snapshot
            if (edit.isSubmitting) return@update snapshot
            val from = edit.selectedAssetIds.indexOf(assetId)
            if (from !in edit.selectedAssetIds.indices || targetIndex !in edit.selectedAssetIds.indices || from == targetIndex) {
                return@update snapshot
            }
            val next = edit.selectedAssetIds.toMutableList().apply {
                removeAt(from)
                add(targetIndex, assetId)
            }
            moved = true
            snapshot.copy(sceneAssetEdit = edit.copy(selectedAssetIds = next))
        }
        return moved
    }

    // Records a source range for a selected, READY video asset of known positive duration, and
    // returns true. The bounds themselves are only checked by validate on save. The editor is
    // checked again inside update, since it may have changed after the snapshot.
    fun setSceneAssetSourceRange(
        assetId: ProjectAssetId,
        sourceInMillis: Long?,
        sourceOutMillis: Long?,
    ): Boolean {
        val snapshot = mutableState.value
        val edit = snapshot.sceneAssetEdit ?: return false
        val asset = snapshot.workspace?.assets?.firstOrNull { it.id == assetId } ?: return false
        if (edit.isSubmitting || assetId !in edit.selectedAssetIds) return false
        if (asset.mediaType != ProjectAssetMediaType.VIDEO || asset.ingestStatus != ProjectAssetIngestStatus.READY) return false
        val durationMillis = asset.durationMillis
        if (durationMillis == null || durationMillis <= 0L) return false
        mutableState.update { current ->
            val edit = current.sceneAssetEdit ?: return@update current
            if (edit.isSubmitting || assetId !in edit.selectedAssetIds) return@update current
            current.copy(
                sceneAssetEdit = edit.copy(
                    sourceRanges = edit.sourceRanges + (assetId to SceneSourceRangeInput(sourceInMillis, sourceOutMillis)),
                ),
            )
        }
        return true
    }

    // Unsupported mode combinations and read-only scenes return false. A change clears failure,
    // validation and the editor's client operation id.
    fun setSceneMode(
        sourceMode: SceneSourceMode,
        generationMode: SceneGenerationMode,
    ): Boolean {
        if (!isSupportedSceneMode(sourceMode, generationMode)) return false
        val edit = mutableState.value.sceneAssetEdit ?: return false
        if (edit.isSubmitting || edit.scene.isReadOnly) return false
        mutableState.update {
            val currentEdit = it.sceneAssetEdit
            if (currentEdit == null || currentEdit.isSubmitting) {
                it
            } else {
                it.copy(
                    sceneAssetEdit =
                        currentEdit.copy(
                            sourceMode = sourceMode,
                            generationMode = generationMode,
                            failure = null,
                            validation = null,
                            clientOperationId = null,
                        ),
                )
            }
        }
        return true
    }

    // Saves the asset editor. A stale revision, a validation problem or more than 20 operations is
    // flagged on the editor without submitting. No change closes the editor, and a write in flight
    // leaves it untouched.
    suspend fun saveSceneAssetEdit() {
        val snapshot = mutableState.value
        val draft = snapshot.sceneAssetEdit ?: return
        if (draft.isSubmitting) return
        if (draft.baseRevision != snapshot.currentRevision) {
            mutableState.update { state ->
                state.copy(
                    sceneAssetEdit =
                        state.sceneAssetEdit?.copy(
                            validation = SceneAssetEditValidation.STALE_REVISION,
                        ),
                )
            }
            return
        }

        val invalid = validate(draft, snapshot.workspace?.assets.orEmpty())
        if (invalid != null) {
            mutableState.update { state ->
                state.copy(
                    sceneAssetEdit =
                        state.sceneAssetEdit?.copy(
                            validation = invalid,
                        ),
                )
            }
            return
        }

        val operations = operations(draft)
        // A single draft revision accepts at most 20 operations.
        if (operations.size > 20) {
            mutableState.update { state ->
                state.copy(
                    sceneAssetEdit =
                        state.sceneAssetEdit?.copy(
                            validation = SceneAssetEditValidation.TOO_MANY_OPERATIONS,
                        ),
                )
            }
            return
        }
        if (operations.isEmpty()) {
            dismissSceneAssetEdit()
            return
        }
        if (snapshot.draftMutation.isWriteLocked()) return

        val operationId = clientOperationIdFactory()
        mutableState.update { state ->
            state.copy(
                sceneAssetEdit =
                    state.sceneAssetEdit?.copy(
                        isSubmitting = true,
                        failure = null,
                        validation = null,
                        clientOperationId = operationId,
                    ),
            )
        }

        when (
            val result =
                submitDraftRevision(
                    CreationAction.CreateDraftRevision(
                        projectId = snapshot.projectId,
                        expectedRevision = draft.baseRevision,
                        operations = operations,
                        clientOperationId = operationId,
                    ),
                )
        ) {
            is CreationResult.Success -> {
                // Same closing rule as saveSceneEdit: a PendingDelivery for this operation keeps
                // the editor open.
                val pendingOperationId =
                    (mutableState.value.draftMutation as? DraftMutationState.PendingDelivery)?.clientOperationId
                if (pendingOperationId != operationId) {
                    closeDraftEditors(operationId)
                }
            }

            is CreationResult.Failure -> {
                if (mutableState.value.draftMutation is DraftMutationState.SyncFailed) {
                    markDraftEditorsAwaitingSync(operationId)
                } else {
                    finishSceneAssetEditFailure(operationId, result.reason)
                }
            }
        }
    }

    // Refuses an empty operation list before the draft lock is taken.
    suspend fun submitDraftRevision(action: CreationAction.CreateDraftRevision): CreationResult<CommandReceipt> {
        if (action.operations.isEmpty()) {
            return CreationResult.Failure(CreationFailure.Rejected("empty_draft_operations", null, null))
        }
        return submitDraftCommand(action, action.projectId, action.expectedRevision, action.clientOperationId)
    }

    // Restores the undo target recorded by onWorkspace, expecting the current revision. Returns
    // null when there is nothing to undo.
    suspend fun undoLastRevision(): CreationResult<CommandReceipt>? {
        val snapshot = mutableState.value
        val targetRevisionId = snapshot.undoTargetRevisionId ?: return null
        val operationId = clientOperationIdFactory()
        return submitDraftCommand(
            CreationAction.RestoreDraftRevision(
                projectId = snapshot.projectId,
                expectedRevision = snapshot.currentRevision,
                targetRevisionId = targetRevisionId,
                clientOperationId = operationId,
            ),
            snapshot.projectId,
            snapshot.currentRevision,
            operationId,
        )
    }

    // Submits a draft command under the draft mutation lock, then reconciles the outcome
    // with the first observed draft revision state for the operation.
    private suspend fun submitDraftCommand(
        action: CreationAction,
        projectId: ProjectId,
        expectedRevision: Long,
        clientOperationId: ClientOperationId,
    ): CreationResult<CommandReceipt> {
        // A return inside withLock leaves the whole function and releases the lock.
        return draftMutationMutex.withLock {
            val current = mutableState.value
            // The checks run under the lock in this order: project, scene limit, write lock,
            // revision. Each returns a Rejected or Conflict failure without touching state.
            if (current.projectId != projectId) {
                return CreationResult.Failure(CreationFailure.Rejected("project_mismatch", null, null))
            }
            val sceneCount = current.workspace?.draft?.scenes?.size ?: 0
            if (!StoryboardCurtainPolicy.canEditDraft(sceneCount)) {
                return CreationResult.Failure(CreationFailure.Rejected("draft_scene_limit_exceeded", null, null))
            }
            if (current.draftMutation.isWriteLocked()) {
                return CreationResult.Failure(
                    CreationFailure.Rejected("draft_write_in_progress", null, "wait_for_sync")
                )
            }
            if (current.currentRevision != expectedRevision) {
                return CreationResult.Failure(CreationFailure.Conflict("revision_conflict", null))
            }
            // Submitting turns the write lock on before the suspending submit.
            mutableState.update {
                it.copy(
                    draftMutation = DraftMutationState.Submitting(
                        clientOperationId = clientOperationId,
                        expectedRevision = expectedRevision,
                    )
                )
            }
            val result = repository.submit(action)
            when (result) {
                is CreationResult.Failure -> finishDraftMutation(
                    clientOperationId,
                    DraftMutationState.Failed(clientOperationId, result.reason),
                )

                else -> {
                    // Only the first emitted state is read. A matching Pending means the command
                    // is queued for delivery, so the editor is released from submitting and
                    // reconcilePendingDraftRevision settles it later.
                    val revisionState = repository
                        .observeDraftRevision(clientOperationId)
                        .firstOrNull()
                    if (
                        revisionState is DraftRevisionSubmissionState.Pending &&
                        revisionState.projectId == projectId &&
                        revisionState.expectedRevision == expectedRevision
                    ) {
                        mutableState.update {
                            it.copy(
                                draftMutation = DraftMutationState.PendingDelivery(
                                    revisionState.clientOperationId,
                                    revisionState.expectedRevision,
                                    revisionState.commandId,
                                    revisionState.status,
                                )
                            )
                        }
                        markDraftEditorsPendingDelivery(clientOperationId)
                        return result
                    }
                    // A null state, or an applied revision that is already visible or was synced,
                    // ends the mutation Idle, and the submit receipt is returned.
                    val reconciled = revisionState?.let { reconcileDraftRevisionState(it, expectedRevision) }
                    when (reconciled) {
                        null, is CreationResult.Success -> {
                            finishDraftMutation(clientOperationId, DraftMutationState.Idle)
                        }

                        is CreationResult.Failure -> {
                            // A sync failure already recorded its own state; leave it in place.
                            if (mutableState.value.draftMutation !is DraftMutationState.SyncFailed) {
                                if (reconciled.reason is CreationFailure.Conflict) {
                                    // A conflict first refreshes and moves open editors onto the
                                    // latest draft, so the user can save again.
                                    refreshAndRebaseDraftEditors(clientOperationId)
                                }
                                finishDraftMutation(
                                    clientOperationId,
                                    DraftMutationState.Failed(clientOperationId, reconciled.reason),
                                )
                            }
                            return reconciled
                        }
                    }
                }
            }
            result
        }
    }

    // Waits outside the lock for the terminal state of a pending-delivery draft revision, then
    // settles it under the lock if the same operation is still pending. Applied and visible closes
    // the editor. A sync failure keeps the editor submitting. Any other failure marks both the
    // mutation and the editors failed.
    suspend fun reconcilePendingDraftRevision(clientOperationId: ClientOperationId) {
        val delivery = mutableState.value.draftMutation as? DraftMutationState.PendingDelivery
            ?: return
        if (delivery.clientOperationId != clientOperationId) return
        val submission = repository.observeDraftRevision(clientOperationId)
            .firstOrNull(::isTerminalDraftRevisionSubmission) ?: return
        draftMutationMutex.withLock {
            val current = mutableState.value.draftMutation as? DraftMutationState.PendingDelivery
            // Re-checked under the lock, because another path may have settled the mutation while
            // this one waited.
            if (current?.clientOperationId != clientOperationId) return
            when (val result = reconcileDraftRevisionState(submission, delivery.expectedRevision)) {
                null -> Unit
                is CreationResult.Success -> {
                    finishDraftMutation(clientOperationId, DraftMutationState.Idle)
                    closeDraftEditors(clientOperationId)
                }
                is CreationResult.Failure -> {
                    when {
                        mutableState.value.draftMutation is DraftMutationState.SyncFailed ->
                            markDraftEditorsAwaitingSync(clientOperationId)

                        else -> {
                            // A conflict rebases open editors onto the latest draft before failing.
                            if (result.reason is CreationFailure.Conflict) {
                                refreshAndRebaseDraftEditors(clientOperationId)
                            }
                            finishDraftMutation(
                                clientOperationId,
                                DraftMutationState.Failed(clientOperationId, result.reason),
                            )
                            finishDraftEditorsFailure(clientOperationId, result.reason)
                        }
                    }
                }
            }
        }
    }

    // Refreshes the workspace and rebases each editor of this operation onto its scene in the
    // newer draft. The user's field values are kept and baseRevision moves forward, so the next
    // save is not flagged as stale. A failed refresh, a missing draft or a deleted scene leaves
    // the editors as they were.
    private suspend fun refreshAndRebaseDraftEditors(clientOperationId: ClientOperationId) {
        val draft = (repository.refresh(mutableState.value.projectId) as? CreationResult.Success)
            ?.value
            ?.also(::onWorkspace)
            ?.draft
            ?: return
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.let { editor ->
                    val scene = draft.scenes.firstOrNull { it.id == editor.scene.id }
                    if (
                        editor.clientOperationId == clientOperationId &&
                        scene != null &&
                        draft.revision > editor.baseRevision
                    ) {
                        editor.copy(scene = scene, baseRevision = draft.revision)
                    } else {
                        editor
                    }
                },
                sceneAssetEdit = current.sceneAssetEdit?.let { editor ->
                    val scene = draft.scenes.firstOrNull { it.id == editor.scene.id }
                    if (
                        editor.clientOperationId == clientOperationId &&
                        scene != null &&
                        draft.revision > editor.baseRevision
                    ) {
                        editor.copy(scene = scene, baseRevision = draft.revision)
                    } else {
                        editor
                    }
                },
            )
        }
    }

    // Retries showing an applied revision after a sync failure; returns null when no sync failure
    // is pending. The state is AwaitingWorkspace during the refresh. It goes back to SyncFailed
    // with the new reason if the refresh fails or the draft is still behind. Otherwise the
    // workspace is applied, the mutation ends Idle and the editors close.
    suspend fun retryDraftWorkspaceRefresh(): CreationResult<ProjectWorkspace>? =
        draftMutationMutex.withLock {
            val failed = mutableState.value.draftMutation as? DraftMutationState.SyncFailed
                ?: return@withLock null
            mutableState.update { current ->
                current.copy(
                    draftMutation = DraftMutationState.AwaitingWorkspace(
                        clientOperationId = failed.clientOperationId,
                        expectedRevision = failed.expectedRevision,
                        appliedRevision = failed.appliedRevision,
                    )
                )
            }
            val workspaceResult = repository.refresh(mutableState.value.projectId)
            when (workspaceResult) {
                is CreationResult.Failure -> {
                    finishDraftMutation(failed.clientOperationId, failed.copy(reason = workspaceResult.reason))
                    workspaceResult
                }

                is CreationResult.Success -> {
                    val draft = workspaceResult.value.draft
                    val visibleRevision = draft?.revision ?: workspaceResult.value.project.currentRevision
                    // Example: appliedRevision 8 with a refreshed draft at revision 7 stays
                    // SyncFailed with draft_revision_not_visible.
                    if (visibleRevision < failed.appliedRevision) {
                        val reason = CreationFailure.Conflict("draft_revision_not_visible", null)
                        finishDraftMutation(failed.clientOperationId, failed.copy(reason = reason))
                        CreationResult.Failure(reason)
                    } else {
                        onWorkspace(workspaceResult.value)
                        finishDraftMutation(failed.clientOperationId, DraftMutationState.Idle)
                        closeDraftEditors(failed.clientOperationId)
                        workspaceResult
                    }
                }
            }
        }

    // Picks up the latest draft revision submission known to the repository, for example after the
    // view is recreated. It applies it only if it is for this project and not already overtaken.
    suspend fun reconcileLatestDraftRevision() {
        draftMutationMutex.withLock {
            repository.observeLatestDraftRevision(mutableState.value.projectId).firstOrNull()?.let { observed ->
                mutableState.value.let { current ->
                    // Skip submissions for another project or ones the local state has already moved past.
                    val applyLocally = observed.projectId == current.projectId && when (observed) {
                        is DraftRevisionSubmissionState.Applied ->
                            observed.appliedRevision > current.currentRevision
                        else -> observed.expectedRevision >= current.currentRevision
                    }
                    // Example: at current revision 5, an Applied state with appliedRevision 6 is
                    // applied, as is a Pending or Failed state expecting revision 5 or later;
                    // Applied at revision 5 is skipped.
                    if (!applyLocally) return@let
                    val opId = observed.clientOperationId
                    when (observed) {
                        is DraftRevisionSubmissionState.Pending -> mutableState.update {
                            it.copy(
                                draftMutation = DraftMutationState.PendingDelivery(
                                    clientOperationId = opId,
                                    expectedRevision = observed.expectedRevision,
                                    commandId = observed.commandId,
                                    status = observed.status,
                                ),
                            )
                        }
                        else -> {
                            // Submitting is set first, so finishDraftMutation, which only replaces
                            // a state of the same operation, can settle it.
                            mutableState.update { it.copy(draftMutation = DraftMutationState.Submitting(opId, observed.expectedRevision)) }
                            when (val result = reconcileDraftRevisionState(observed)) {
                                null, is CreationResult.Success -> finishDraftMutation(opId, DraftMutationState.Idle)
                                is CreationResult.Failure -> {
                                    if (mutableState.value.draftMutation !is DraftMutationState.SyncFailed) {
                                        finishDraftMutation(opId, DraftMutationState.Failed(opId, result.reason))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Maps a submission state to an outcome. Pending gives null and Failed gives its reason.
    // Applied gives a mismatch conflict, a success when the applied revision is already shown, or
    // a refresh that must reach the applied revision. Example: expected 4, applied 5, current
    // revision 5 with a workspace loaded returns Success with no network call.
    private suspend fun reconcileDraftRevisionState(
        observed: DraftRevisionSubmissionState,
        expectedRevision: Long? = null,
    ): CreationResult<ProjectWorkspace>? = when (observed) {
        is DraftRevisionSubmissionState.Pending -> null
        is DraftRevisionSubmissionState.Failed -> CreationResult.Failure(observed.reason)
        is DraftRevisionSubmissionState.Applied -> {
            val current = mutableState.value
            when {
                // An applied revision not above the expected one, another project, or an expected
                // revision different from the caller's is treated as a mismatch.
                observed.projectId != current.projectId ||
                    expectedRevision != null && observed.expectedRevision != expectedRevision ||
                    observed.appliedRevision <= observed.expectedRevision ->
                    CreationResult.Failure(CreationFailure.Conflict("draft_revision_mismatch", null))
                current.currentRevision >= observed.appliedRevision && current.workspace != null ->
                    CreationResult.Success(current.workspace)
                else -> {
                    val opId = observed.clientOperationId
                    val expected = observed.expectedRevision
                    // AwaitingWorkspace keeps drafts write-locked during the refresh.
                    mutableState.update {
                        it.copy(
                            draftMutation = DraftMutationState.AwaitingWorkspace(
                                clientOperationId = opId,
                                expectedRevision = expected,
                                appliedRevision = observed.appliedRevision,
                            ),
                        )
                    }
                    val success = repository.refresh(current.projectId)
                    when (success) {
                        is CreationResult.Failure -> {
                            // A refresh failure becomes SyncFailed, which keeps the write lock and
                            // enables retryDraftWorkspaceRefresh.
                            finishDraftMutation(
                                observed.clientOperationId,
                                DraftMutationState.SyncFailed(
                                    observed.clientOperationId,
                                    expected,
                                    observed.appliedRevision,
                                    success.reason,
                                ),
                            )
                            success
                        }
                        is CreationResult.Success -> {
                            val workspace = success.value
                            val staged = workspace.draft?.revision ?: workspace.project.currentRevision
                            if (staged < observed.appliedRevision) {
                                val reason = CreationFailure.Conflict("draft_revision_not_visible", null)
                                finishDraftMutation(
                                    observed.clientOperationId,
                                    DraftMutationState.SyncFailed(
                                        observed.clientOperationId,
                                        expected,
                                        observed.appliedRevision,
                                        reason,
                                    ),
                                )
                                CreationResult.Failure(reason)
                            } else {
                                onWorkspace(workspace)
                                success
                            }
                        }
                    }
                }
            }
        }
    }

    // Only the editor tagged with this operation is reopened for input and shows the failure; an
    // editor for another operation is left alone.
    private fun finishSceneEditFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        mutableState.update { current ->
            current.sceneEdit
                ?.takeIf { it.clientOperationId == clientOperationId }
                ?.let { current.copy(sceneEdit = it.copy(isSubmitting = false, failure = reason)) }
                ?: current
        }
    }

    private fun finishSceneAssetEditFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        mutableState.update { current ->
            current.sceneAssetEdit
                ?.takeIf { it.clientOperationId == clientOperationId }
                ?.let { current.copy(sceneAssetEdit = it.copy(isSubmitting = false, failure = reason)) }
                ?: current
        }
    }

    /**
     * Replaces the draft mutation state only while it still belongs to the given
     * operation, so a newer mutation cannot be overwritten.
     */
    private fun finishDraftMutation(clientOperationId: ClientOperationId, state: DraftMutationState) {
        mutableState.update { current ->
            if (current.draftMutation.clientOperationIdOrNull() != clientOperationId) current
            else current.copy(draftMutation = state)
        }
    }

    // Keeps the editors of this operation locked as submitting, with no failure, while the applied
    // revision waits to be shown.
    private fun markDraftEditorsAwaitingSync(clientOperationId: ClientOperationId) {
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(isSubmitting = true, failure = null)
                    ?: current.sceneEdit,
                sceneAssetEdit = current.sceneAssetEdit
                    ?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(isSubmitting = true, failure = null)
                    ?: current.sceneAssetEdit,
            )
        }
    }

    // Releases the editors of this operation from submitting while the command waits for delivery;
    // PendingDelivery itself still holds the write lock.
    private fun markDraftEditorsPendingDelivery(clientOperationId: ClientOperationId) {
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(isSubmitting = false, failure = null)
                    ?: current.sceneEdit,
                sceneAssetEdit = current.sceneAssetEdit
                    ?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(isSubmitting = false, failure = null)
                    ?: current.sceneAssetEdit,
            )
        }
    }

    private fun finishDraftEditorsFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        finishSceneEditFailure(clientOperationId, reason)
        finishSceneAssetEditFailure(clientOperationId, reason)
    }

    // Removes editors tagged with this operation; editors with no id or another id stay open.
    private fun closeDraftEditors(clientOperationId: ClientOperationId) {
        mutableState.update {
            it.copy(
                sceneEdit = it.sceneEdit?.takeIf { edit ->
                    edit.clientOperationId != clientOperationId
                },
                sceneAssetEdit = it.sceneAssetEdit?.takeIf { edit ->
                    edit.clientOperationId != clientOperationId
                },
            )
        }
    }

    // Closes the asset editor unless it is submitting.
    fun dismissSceneAssetEdit() {
        mutableState.update { current ->
            current.copy(
                sceneAssetEdit = current.sceneAssetEdit?.takeIf(SceneAssetEditState::isSubmitting),
            )
        }
    }

    // Sends the composer as a chat message under the message lock and returns whether the server
    // accepted it. Empty input, a submission in progress and a stale reference are refused. While
    // planning is unsettled it refreshes first, and if planning still blocks it records
    // planning_in_progress or provider_submission_unknown instead of sending. On success the
    // composer is cleared if unchanged, the message becomes the awaited planning operation and the
    // store is updated.
    suspend fun sendMessage(): Boolean = messageSubmissionMutex.withLock {
        var current = mutableState.value
        val text = current.composerText
        // Failed counts as idle here, so a failed send can be retried.
        if ((text.isBlank() && current.composerAssetIds.isEmpty()) ||
            current.messageSubmission !is MessageSubmissionState.Idle &&
            current.messageSubmission !is MessageSubmissionState.Failed
        ) {
            return@withLock false
        }
        // The refresh may show the planning job settled, so the check is repeated on the new
        // state.
        if (hasUnsettledPlanningMessage(current)) {
            // Without a workspace there is nothing to refresh, and the check below decides on the
            // existing state.
            if (current.workspace != null) {
                when (val refresh = repository.refresh(current.projectId)) {
                    is CreationResult.Success -> {
                        mutableState.update { it.copy(workspaceSyncFailure = null) }
                        onWorkspace(refresh.value)
                        current = mutableState.value
                    }
                    is CreationResult.Failure -> {
                        mutableState.update { it.copy(workspaceSyncFailure = refresh.reason) }
                        return@withLock false
                    }
                }
            }
            if (hasUnsettledPlanningMessage(current)) {
                // A story-plan job that needs manual review or has an unknown provider submission
                // turns the refusal into a reconcile prompt; otherwise the user is asked to wait
                // or cancel.
                val unknownSubmission = current.workspace
                    ?.storyPlanJobs()
                    .orEmpty()
                    .any { job ->
                        job.manualReviewRequired ||
                            job.providerSubmissionState == "submission_unknown"
                    }
                mutableState.update {
                    it.copy(
                        messageSubmission = MessageSubmissionState.Failed(
                            reason = CreationFailure.Rejected(
                                code = if (unknownSubmission) {
                                    "provider_submission_unknown"
                                } else {
                                    "planning_in_progress"
                                },
                                requestId = null,
                                userAction = if (unknownSubmission) "reconcile" else "wait_or_cancel",
                            ),
                        ),
                    )
                }
                return@withLock false
            }
        }
        val reference = current.composerReference
        val referenceStale = reference != null &&
            current.composerReferenceStatus != ComposerReferenceStatus.VALID
        if (referenceStale) return@withLock false
        // The composer reference comes first, then each attached asset; distinct drops duplicates.
        val references = buildList {
            reference?.let(::add)
            current.composerAssetIds.forEach { assetId ->
                add(MessageReference.Asset(assetId))
            }
        }.distinct()
        // A message with only assets gets a default text.
        val messageText = text.ifBlank { "请结合这些图片继续创作" }
        // Override is only sent together with a scene reference.
        val allowOverride = current.allowAgentOverrideUserEdits && reference is MessageReference.Scene

        // Reuse the previous operation id when the same message is retried unchanged
        val operation = pendingMessageOperation?.takeIf {
            // Example: resending the same text and references at the same revision with the same
            // override flag reuses the stored id; any difference creates a new id and stores it.
            it.text == messageText &&
                it.references == references &&
                it.expectedRevision == current.currentRevision &&
                it.allowAgentOverrideUserEdits == allowOverride
        } ?: PendingMessageOperation(
            text = messageText,
            references = references,
            expectedRevision = current.currentRevision,
            allowAgentOverrideUserEdits = allowOverride,
            clientOperationId = clientOperationIdFactory(),
        ).also { pendingMessageOperation = it }
        val clientOperationId = operation.clientOperationId
        // The optimistic message is added before the network call, so it shows at once.
        mutableState.update { stateValue ->
            stateValue.copy(
                messageSubmission = MessageSubmissionState.Submitting,
                interaction = stateValue.interaction.addOptimisticMessage(
                    clientOperationId,
                    messageText,
                    references,
                ),
            )
        }
        val result = repository.submit(
            CreationAction.SendMessage(
                projectId = current.projectId,
                text = messageText,
                references = references,
                expectedRevision = current.currentRevision,
                clientOperationId = clientOperationId,
                allowAgentOverrideUserEdits = allowOverride,
            ),
        )
        // The stored operation is kept after a failure, so a retry reuses it.
        if (result is CreationResult.Success &&
            pendingMessageOperation?.clientOperationId == clientOperationId
        ) {
            pendingMessageOperation = null
        }
        // The composer is cleared only if text, reference and assets are all unchanged since the
        // send began, so newer input survives. The override flag is always reset.
        mutableState.update {
            when (result) {
                is CreationResult.Success -> it.copy(
                    composerText = if (it.composerText == text && it.composerReference == reference &&
                        it.composerAssetIds == current.composerAssetIds
                    ) "" else it.composerText,
                    composerReference = if (it.composerText == text && it.composerReference == reference &&
                        it.composerAssetIds == current.composerAssetIds
                    ) null else it.composerReference,
                    composerAssetIds = if (it.composerText == text && it.composerReference == reference &&
                        it.composerAssetIds == current.composerAssetIds
                    ) emptyList() else it.composerAssetIds,
                    composerReferenceStatus = if (it.composerText == text && it.composerReference == reference &&
                        it.composerAssetIds == current.composerAssetIds
                    ) ComposerReferenceStatus.NONE else it.composerReferenceStatus,
                    allowAgentOverrideUserEdits = false,
                    messageSubmission = MessageSubmissionState.Queued(
                        receipt = result.value,
                        clientOperationId = clientOperationId,
                    ),
                )
                is CreationResult.Failure -> it.copy(
                    messageSubmission = MessageSubmissionState.Failed(
                        reason = result.reason,
                    ),
                    interaction = it.interaction.markDelivery(clientOperationId, OptimisticDelivery.FAILED),
                )
            }
        }
        if (result is CreationResult.Success) {
            // From here refreshPlanningUntilSettled and the planning stream follow this message.
            pendingPlanningOperationId = clientOperationId
            pendingPlanningAfterRevision = current.currentRevision
            persistComposer()
            true
        } else {
            false
        }
    }

    // True when any story-plan job blocks new planning, or when an assistant reply is pending and
    // its job is missing from the workspace or still blocking. Example: a pending reply whose
    // message has no visible job yet counts as unsettled.
    private fun hasUnsettledPlanningMessage(uiState: ChatUiState): Boolean {
        val activeJobs = uiState.workspace?.storyPlanJobs().orEmpty()
        if (activeJobs.any(::blocksNewPlanningIntent)) return true
        val assistantPending = uiState.interaction.assistantPending ?: return false
        val job = uiState.workspace?.let { workspace ->
            workspace.storyPlanJob(
                expectedOperationId = assistantPending.clientOperationId,
                targetJobId = null,
            )
        }
        return job == null || blocksNewPlanningIntent(job)
    }

    // Success and cancel free the way. A failure blocks when it is retryable, needs manual review
    // or has an unknown provider submission. Queued, running and all other statuses block.
    private fun blocksNewPlanningIntent(job: CreationJob) = when (job.status) {
        CreationJobStatus.SUCCEEDED,
        CreationJobStatus.CANCELED,
        -> false
        CreationJobStatus.FAILED -> job.failureRetryable ||
            job.manualReviewRequired ||
            job.providerSubmissionState == "submission_unknown"
        else -> true
    }

    // Subscribes to the stream of the awaited planning operation, and returns at once when nothing
    // is awaited. The lock keeps a second subscription from starting while one is collecting.
    suspend fun observePendingPlanningStream() {
        planningStreamSubscriptionMutex.withLock {
            val clientOperationId = pendingPlanningOperationId
                ?: mutableState.value.interaction.assistantPending?.clientOperationId
                ?: return
            observePlanningStream(clientOperationId)
        }
    }

    // Requests a generation quote for the current revision. Busy states return. A failed
    // generation with a job id whose failure does not offer retry resumes tracking instead, and a
    // failure needing manual review returns. Read-only drafts, a capability gate other than
    // ALLOWED and unsent composer text are refused before the quote loads.
    suspend fun requestGenerationQuote() {
        val beforeQuote = mutableState.value
        when (val generation = beforeQuote.generation) {
            is GenerationUiState.Failed -> when {
                generation.jobId != null &&
                    !generation.reason.allowsNewGenerationIntent() -> {
                    trackLatestGenerationUntilSettled()
                    return
                }
                generation.reason.requiresGenerationManualReview() -> return
            }
            GenerationUiState.LoadingQuote,
            is GenerationUiState.Submitting,
            is GenerationUiState.Queued,
            is GenerationUiState.WaitingForSubmission,
            is GenerationUiState.Recovering,
            is GenerationUiState.Polling,
                -> return
            else -> Unit
        }
        if (beforeQuote.hasReadOnlyDraft()) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(ChatCapabilityGate.READ_ONLY))
            }
            return
        }
        val generationGate = beforeQuote.capabilityDecision().storyVideo
        if (generationGate != ChatCapabilityGate.ALLOWED) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(generationGate))
            }
            return
        }
        if (beforeQuote.composerText.isNotBlank()) {
            mutableState.update { it.copy(generation = GenerationUiState.UnsentInput) }
            return
        }
        mutableState.update { it.copy(generation = GenerationUiState.LoadingQuote) }
        when (
            val result = repository.requestGenerationQuote(
                projectId = beforeQuote.projectId,
                expectedRevision = beforeQuote.currentRevision,
            )
        ) {
            is CreationResult.Success -> mutableState.update { current ->
                val quote = result.value
                // The quote is kept only if it matches the project and the revision at the moment
                // it arrives; otherwise it becomes quote_plan_mismatch.
                if (
                    quote.projectId == current.projectId &&
                    quote.expectedRevision == current.currentRevision
                ) {
                    if (quote.canConfirm) {
                        current.copy(generation = GenerationUiState.AwaitingConfirmation(quote))
                    } else {
                        current.copy(generation = GenerationUiState.Blocked(quote))
                    }
                } else {
                    current.copy(
                        generation = GenerationUiState.Failed(
                            CreationFailure.Conflict("quote_plan_mismatch", null),
                        ),
                    )
                }
            }
            is CreationResult.Failure -> mutableState.update {
                it.copy(generation = GenerationUiState.Failed(result.reason))
            }
        }
    }

    // Submits the quote awaiting confirmation after repeating the read-only and capability checks.
    // It proceeds only if the quote can be confirmed and still matches the current revision;
    // otherwise it returns and leaves the quote shown. On success the state moves to Queued and
    // tracking starts.
    suspend fun confirmGeneration() {
        val before = mutableState.value
        val generation = before.generation as? GenerationUiState.AwaitingConfirmation ?: return
        if (before.hasReadOnlyDraft()) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(ChatCapabilityGate.READ_ONLY))
            }
            return
        }
        val generationGate = before.capabilityDecision().storyVideo
        if (generationGate != ChatCapabilityGate.ALLOWED) {
            mutableState.update {
                it.copy(generation = GenerationUiState.CapabilityBlocked(generationGate))
            }
            return
        }
        val quote = generation.quote
        if (
            !quote.canConfirm ||
            quote.expectedRevision != before.currentRevision
        ) return
        val clientOperationId = clientOperationIdFactory()
        mutableState.update { it.copy(generation = GenerationUiState.Submitting(quote)) }
        when (
            val result = repository.submit(
                CreationAction.SubmitGeneration(
                    projectId = before.projectId,
                    quoteId = quote.id,
                    expectedRevision = quote.expectedRevision,
                    clientOperationId = clientOperationId,
                )
            )
        ) {
            is CreationResult.Success -> {
                mutableState.update { current ->
                    current.copy(
                        generation = GenerationUiState.Queued(
                            quote = quote,
                            receipt = result.value,
                            clientOperationId = clientOperationId,
                        ),
                    )
                }
                trackLatestGenerationUntilSettled()
            }
            is CreationResult.Failure -> mutableState.update {
                it.copy(generation = GenerationUiState.Failed(result.reason))
            }
        }
    }

    // Follows the latest generation submission until it settles; only one tracker runs at a time.
    suspend fun trackLatestGenerationUntilSettled() {
        val jobRepository = generationRecoveryRepository ?: return
        if (!generationTrackingActive.compareAndSet(false, true)) return
        try {
            generationTrackingMutex.withLock {
                // A Ready generation is already settled.
                if (mutableState.value.generation is GenerationUiState.Ready) return@withLock
                val operationId = mutableState.value.generation.pendingGenerationOperationId()
                // Waits for the first qualifying submission state and skips Pending ones. Any
                // Submitted state qualifies; a Failed state qualifies only when it belongs to the
                // queued operation or no operation is queued.
                val operationState = repository.observeLatestGenerationSubmission(mutableState.value.projectId)
                    .firstOrNull { operationState ->
                        operationState is GenerationSubmissionOperationState.Submitted ||
                            operationState is GenerationSubmissionOperationState.Failed &&
                            (operationId == null || operationState.clientOperationId == operationId)
                    }
                when (operationState) {
                    is GenerationSubmissionOperationState.Submitted ->
                        pollGenerationJob(jobRepository, operationState.jobId, operationState.projectId)
                    is GenerationSubmissionOperationState.Failed ->
                        operationState.jobId
                            ?.let { pollGenerationJob(jobRepository, it, mutableState.value.projectId, operationState.reason) }
                            ?: mutableState.update {
                                it.copy(generation = GenerationUiState.Failed(operationState.reason))
                            }
                    is GenerationSubmissionOperationState.Pending,
                    null -> Unit
                }
            }
        } finally {
            // Released in finally, so a cancelled or failing tracker does not block later ones.
            generationTrackingActive.set(false)
        }
    }

    // Polls the job until it fails, is cancelled, or its resulting version shows up in the workspace.
    private suspend fun pollGenerationJob(
        jobRepository: GenerationRecoveryRepository,
        jobId: JobId,
        expectedProjectId: ProjectId,
        fallbackFailure: CreationFailure? = null,
    ) {
        var attempt = 0L

        while (true) {
            if (attempt < Long.MAX_VALUE) {
                attempt += 1
            }
            // Recovering is shown only when no submission or polling state is already visible; the
            // attempt count saturates as in the planning refresh.
            mutableState.update {
                if (
                    it.generation is GenerationUiState.Submitting ||
                    it.generation is GenerationUiState.Queued ||
                    it.generation is GenerationUiState.WaitingForSubmission ||
                    it.generation is GenerationUiState.Polling
                ) {
                    it
                } else {
                    it.copy(generation = GenerationUiState.Recovering(jobId, attempt))
                }
            }
            when (val result = jobRepository.getJob(jobId)) {
                is CreationResult.Success -> {
                    val job = result.value
                    // A job with another id, project or kind is a mismatch and stops polling.
                    if (job.id != jobId || job.projectId != expectedProjectId || job.kind != CreationJobKind.STORY_VIDEO) {
                        failGeneration(jobId, CreationFailure.Rejected("generation_job_mismatch", null, "refresh"))
                        return
                    }
                    when (job.status) {
                        CreationJobStatus.SUCCEEDED -> {
                            // A succeeded job is Ready only once a workspace version with this
                            // source job exists. Until then, and on Offline refresh failures,
                            // polling continues.
                            when (val refreshed = repository.refresh(expectedProjectId)) {
                                is CreationResult.Success -> {
                                    val workspace = refreshed.value
                                    onWorkspace(workspace)
                                    val version =
                                        workspace.versions.firstOrNull { candidate ->
                                            candidate.projectId == expectedProjectId &&
                                                candidate.sourceJobId == jobId
                                        }
                                    if (version != null) {
                                        mutableState.update {
                                            it.copy(generation = GenerationUiState.Ready(jobId, version.id))
                                        }
                                        return
                                    }
                                }
                                is CreationResult.Failure -> {
                                    val reason = refreshed.reason
                                    if (reason != CreationFailure.Offline) {
                                        failGeneration(jobId, reason)
                                        return
                                    }
                                }
                            }
                        }

                        CreationJobStatus.FAILED -> {
                            failGeneration(jobId, CreationFailure.Rejected(job.generationFailureCode(), null, "retry"))
                            return
                        }
                        CreationJobStatus.CANCELED -> {
                            failGeneration(jobId, CreationFailure.Rejected("generation_canceled", null, "retry"))
                            return
                        }
                        CreationJobStatus.UNKNOWN -> {
                            failGeneration(jobId, CreationFailure.Rejected("unknown_job_state", null, "refresh"))
                            return
                        }

                        // Active statuses keep polling and show the latest job.
                        CreationJobStatus.QUEUED,
                        CreationJobStatus.RUNNING,
                        CreationJobStatus.CANCEL_REQUESTED,
                        CreationJobStatus.RECONCILING,
                        -> mutableState.update {
                            it.copy(generation = GenerationUiState.Polling(jobId, attempt, job))
                        }
                    }
                }
                is CreationResult.Failure -> {
                    val reason = result.reason
                    // With a fallback from a failed submission, any lookup failure ends with that
                    // fallback instead of the lookup's reason. Otherwise only Offline keeps
                    // polling.
                    if (fallbackFailure != null) {
                        failGeneration(jobId, fallbackFailure)
                        return
                    }
                    if (reason != CreationFailure.Offline) {
                        failGeneration(jobId, reason)
                        return
                    }
                }
            }
            generationPollDelay()
        }
    }

    private fun failGeneration(
        jobId: JobId,
        reason: CreationFailure,
    ) {
        mutableState.update { it.copy(generation = GenerationUiState.Failed(reason, jobId)) }
    }

    // Only a quote awaiting confirmation can be dismissed.
    fun dismissGeneration() {
        mutableState.update {
            if (it.generation is GenerationUiState.AwaitingConfirmation) {
                it.copy(generation = GenerationUiState.Idle)
            } else {
                it
            }
        }
    }

    // Marks the job canceling, returning early if it is already marked, then submits the cancel
    // and remembers its command id. The mark stays only while the job is still listed as
    // non-terminal; onWorkspace drops it once the job ends. A failed submit, or later a terminal
    // delivery failure, clears it and sets jobActionFailure.
    suspend fun cancelJob(jobId: JobId) {
        if (!mutableState.value.cancelingJobIds.added(jobId)) return
        mutableState.update {
            it.copy(cancelingJobIds = it.cancelingJobIds + jobId, jobActionFailure = null)
        }
        when (val result = repository.submit(CreationAction.CancelJob(jobId))) {
            is CreationResult.Success -> {
                val ack = result.value
                cancellationCommands[jobId] = ack.commandId
                // Keep the job marked as canceling while it is still running.
                val storyPlanStillActive =
                    mutableState.value.workspace
                        ?.let { workspace ->
                            (workspace.activeJobs + listOfNotNull(workspace.latestStoryPlanJob))
                                .any { it.id == jobId && !it.status.isTerminalStoryPlanStatus() }
                        } == true
                if (!storyPlanStillActive) {
                    mutableState.update {
                        it.copy(cancelingJobIds = it.cancelingJobIds - jobId)
                    }
                }
            }
            is CreationResult.Failure -> {
                val reason = result.reason
                mutableState.update {
                    it.copy(cancelingJobIds = it.cancelingJobIds - jobId, jobActionFailure = reason)
                }
            }
        }
    }

    // Cancel commands that failed delivery unmark their job and show a retry failure. A queued
    // proposal decision whose command failed becomes Failed. Commands still pending, or not in the
    // list, change nothing.
    private fun reconcileNonMessageCommands(commands: List<PendingCreationCommand>) {
        // Iterates a copy because entries are removed inside the loop.
        for ((jobId, commandId) in cancellationCommands.toMap()) {
            val command = commands.firstOrNull { it.id == commandId && it.isTerminalDeliveryFailure() } ?: continue
            cancellationCommands.remove(jobId)
            mutableState.update {
                it.copy(
                    cancelingJobIds = it.cancelingJobIds - jobId,
                    jobActionFailure = CreationFailure.Rejected(command.lastFailureCode ?: "cancel_failed", null, "retry"),
                )
            }
        }

        val proposal = mutableState.value.proposalDecision as? ProposalDecisionState.Queued ?: return
        val failedCommand = commands.firstOrNull {
            it.id == proposal.receipt.commandId && it.isTerminalDeliveryFailure()
        } ?: return
        mutableState.update {
            it.copy(
                proposalDecision = ProposalDecisionState.Failed(
                    proposal.proposalId,
                    CreationFailure.Rejected(failedCommand.lastFailureCode ?: "proposal_failed", null, "retry"),
                )
            )
        }
    }

    suspend fun acceptProposal(proposal: PendingProposal) =
        decideProposal(proposal, ProposalDecision.ACCEPT)

    suspend fun rejectProposal(proposal: PendingProposal) =
        decideProposal(proposal, ProposalDecision.REJECT)

    suspend fun acceptProposal(proposalId: ProposalId) {
        currentProposal(proposalId)?.let { acceptProposal(it) }
    }

    suspend fun rejectProposal(proposalId: ProposalId) {
        currentProposal(proposalId)?.let { rejectProposal(it) }
    }

    // Submits accept or reject for a proposal at its base revision. Read-only proposals and a
    // decision already submitting are ignored, and a stale base revision becomes a Conflict
    // without a call. Results apply only while the Submitting state still names this proposal.
    private suspend fun decideProposal(proposal: PendingProposal, decision: ProposalDecision) {
        val current = mutableState.value
        if (proposal.isReadOnly || current.proposalDecision is ProposalDecisionState.Submitting) return
        if (proposal.baseRevision != current.currentRevision) {
            mutableState.update {
                it.copy(
                    proposalDecision = ProposalDecisionState.Conflict(
                        proposal.id,
                        CreationFailure.Conflict("proposal_stale", null),
                    )
                )
            }
            return
        }

        val operationId = clientOperationIdFactory()
        mutableState.update {
            it.copy(proposalDecision = ProposalDecisionState.Submitting(proposal.id, decision))
        }
        val action = when (decision) {
            ProposalDecision.ACCEPT -> CreationAction.AcceptProposal(
                proposal.id,
                proposal.baseRevision,
                operationId,
            )
            ProposalDecision.REJECT -> CreationAction.RejectProposal(
                proposal.id,
                proposal.baseRevision,
                operationId,
            )
        }
        when (val result = repository.submit(action)) {
            is CreationResult.Success -> {
                mutableState.update {
                    val decisionState = it.proposalDecision
                    if (decisionState is ProposalDecisionState.Submitting && decisionState.proposalId == proposal.id) {
                        it.copy(
                            proposalDecision = ProposalDecisionState.Queued(
                                proposal.id,
                                decision,
                                result.value,
                            )
                        )
                    } else {
                        it
                    }
                }
                // After a queued decision the workspace is refreshed if the revision has not
                // moved, so the outcome shows without waiting for the poll; a refresh failure is
                // ignored.
                if (mutableState.value.currentRevision == proposal.baseRevision) {
                    when (val refresh = repository.refresh(current.projectId)) {
                        is CreationResult.Success -> onWorkspace(refresh.value)
                        is CreationResult.Failure -> Unit
                    }
                }
            }
            is CreationResult.Failure -> mutableState.update {
                val decisionState = it.proposalDecision
                if (decisionState is ProposalDecisionState.Submitting && decisionState.proposalId == proposal.id) {
                    val reason = result.reason
                    it.copy(
                        proposalDecision = if (reason is CreationFailure.Conflict) {
                            ProposalDecisionState.Conflict(proposal.id, reason)
                        } else {
                            ProposalDecisionState.Failed(proposal.id, reason)
                        }
                    )
                } else {
                    it
                }
            }
        }
    }

    private fun currentProposal(proposalId: ProposalId): PendingProposal? =
        mutableState.value.workspace?.pendingProposals?.firstOrNull { it.id == proposalId }

    // True when the job id is not yet in the set.
    private fun Set<JobId>.added(jobId: JobId): Boolean = jobId !in this

    // Schedules a composer write in persistenceScope with the state as of this call. The
    // generation counter makes earlier scheduled writes skip, so only the latest snapshot is
    // stored. Empty text with no reference deletes the stored draft. Attached assets are not part
    // of the stored draft.
    private fun persistComposer() {
        val store = composerDraftStore ?: return
        val scope = persistenceScope ?: return
        val generation = composerPersistenceGeneration.incrementAndGet()
        val snapshot = mutableState.value
        composerPersistenceJob = scope.launch {
            composerPersistenceMutex.withLock {
                // A newer snapshot has been scheduled; let that one win.
                if (generation != composerPersistenceGeneration.get()) return@withLock
                if (snapshot.composerText.isEmpty() && snapshot.composerReference == null) {
                    store.delete(snapshot.projectId)
                } else {
                    store.save(
                        ComposerDraft(
                            projectId = snapshot.projectId,
                            text = snapshot.composerText,
                            reference = snapshot.composerReference,
                        )
                    )
                }
            }
        }
    }

    // NONE without a reference and CHECKING while no workspace is loaded. Otherwise VALID if the
    // referenced scene, message, asset or version exists, and INVALID if not or for any other
    // reference kind.
    private fun MessageReference?.validationStatus(
        workspace: ProjectWorkspace?,
    ): ComposerReferenceStatus {
        if (this == null) return ComposerReferenceStatus.NONE
        if (workspace == null) return ComposerReferenceStatus.CHECKING
        val valid = when (this) {
            is MessageReference.Scene -> workspace.draft?.scenes?.any { it.id == sceneId } == true
            is MessageReference.Message -> workspace.messages.any { it.id == messageId }
            is MessageReference.Asset -> workspace.assets.any { it.id == assetId }
            is MessageReference.Version -> workspace.versions.any { it.id == versionId }
            else -> false
        }
        return if (valid) ComposerReferenceStatus.VALID else ComposerReferenceStatus.INVALID
    }

    // A single read-only scene makes the whole draft count as read-only for generation.
    private fun ChatUiState.hasReadOnlyDraft(): Boolean = workspace
        ?.draft
        ?.scenes
        .orEmpty()
        .any { it.isReadOnly }

    // A Failed state that needs manual review survives edits, while other failures reset;
    // in-flight states such as Queued or Polling are unaffected.
    private fun GenerationUiState.afterComposerEdit(): GenerationUiState = when (this) {
        GenerationUiState.LoadingQuote,
        GenerationUiState.UnsentInput,
        is GenerationUiState.AwaitingConfirmation,
        is GenerationUiState.Blocked -> GenerationUiState.Idle

        is GenerationUiState.Failed -> if (reason.requiresGenerationManualReview()) {
            this
        } else {
            GenerationUiState.Idle
        }

        else -> this
    }

    // Only Queued and WaitingForSubmission carry an operation id to match submissions against.
    private fun GenerationUiState.pendingGenerationOperationId(): ClientOperationId? = when (this) {
        is GenerationUiState.Queued -> clientOperationId
        is GenerationUiState.WaitingForSubmission -> clientOperationId
        else -> null
    }

    private fun CreationFailure.requiresGenerationManualReview(): Boolean = this is CreationFailure.Rejected &&
            code == "provider_submission_unknown" &&
            userAction == "manual_review"

    // A failure whose user action is retry allows a fresh quote.
    private fun CreationFailure.allowsNewGenerationIntent(): Boolean = this is CreationFailure.Rejected && userAction == "retry"

    // Carries the job's diagnostics into the failure; a missing code becomes story_plan_failed.
    private fun CreationJob.planningFailure(): CreationFailure = CreationFailure.Rejected(
        failureCode ?: "story_plan_failed",
        null,
        "retry",
        diagnosticId,
        failureStage,
        violationCode,
        failureFieldPath,
    )

    // Finds the job by id first. Otherwise it returns the story-plan job whose source message is
    // the last message carrying this operation id, or null when no message carries the id.
    private fun ProjectWorkspace.storyPlanJob(
        expectedOperationId: ClientOperationId?,
        targetJobId: JobId?,
    ): CreationJob? {
        storyPlanJob(targetJobId)?.let { return it }
        val operationMessageId = messages
            .lastOrNull { message -> expectedOperationId?.let { message.clientOperationId == it } == true }
            ?.id ?: return null
        return storyPlanJobs().lastOrNull { it.sourceMessageId == operationMessageId }
    }

    private fun ProjectWorkspace.storyPlanJob(
        targetJobId: JobId?,
    ): CreationJob? {
        targetJobId ?: return null
        return storyPlanJobs().firstOrNull { it.id == targetJobId }
    }

    private fun ProjectWorkspace.activeStoryPlanJob(): CreationJob? =
        activeJobs.lastOrNull { it.kind == CreationJobKind.STORY_PLAN }

    // Active jobs plus the latest story-plan job, filtered to story plans and deduplicated by id,
    // with the active entry kept first.
    private fun ProjectWorkspace.storyPlanJobs(): List<CreationJob> {
        return (activeJobs + listOfNotNull(latestStoryPlanJob))
            .filter { job -> job.kind == CreationJobKind.STORY_PLAN }
            .distinctBy { it.id }
    }

    private fun CreationJobStatus.isTerminalStoryPlanStatus(): Boolean = this == CreationJobStatus.SUCCEEDED || this == CreationJobStatus.FAILED || this == CreationJobStatus.CANCELED

    private fun ProjectWorkspace.currentDraftRevision(): Long = draft?.revision ?: project.currentRevision

    // An empty draft has no content; any other draft counts unless it is the placeholder.
    private fun DraftRevision.hasUserOrPlannedContent(): Boolean {
        if (scenes.isEmpty()) return false
        return !isInitialPlanningPlaceholder()
    }

    // A first-revision draft whose scenes are still the untouched placeholder scenes.
    private fun DraftRevision.isInitialPlanningPlaceholder(): Boolean {
        // Requires revision 1, exactly as many scenes as placeholder titles, positions 0..n-1 in
        // order, matching trimmed titles, and empty description, narration and bindings.
        if (revision != 1L || scenes.size != INITIAL_PLACEHOLDER_SCENE_TITLES.size) return false
        return scenes
            .sortedBy { it.position }
            .mapIndexed { index, scene ->
                scene.position == index &&
                    scene.title.trim() == INITIAL_PLACEHOLDER_SCENE_TITLES[index] &&
                    scene.description.isBlank() &&
                    scene.narration.isBlank() &&
                    scene.bindings.isEmpty()
            }
            .all { it }
    }

    // Sets the refresh state to Completed. If an assistant reply is pending, it also reduces a
    // synthetic Completed event numbered one past the reply's last sequence, so it ends like a
    // streamed completion.
    private fun completePlanning(refreshedRevision: Long) {
        mutableState.update { state ->
            val pendingAssistant = state.interaction.assistantPending
            state.copy(
                planningRefresh = PlanningRefreshState.Completed(refreshedRevision),
                interaction = if (pendingAssistant == null) {
                    state.interaction
                } else {
                    state.interaction.reduce(
                        PlanningStreamEvent.Completed(
                            clientOperationId = pendingAssistant.clientOperationId,
                            sequence = pendingAssistant.lastSequence + 1,
                            workspaceRevision = refreshedRevision,
                        ),
                    )
                },
            )
        }
    }

    // Maps a raw planning stage to the phase shown on the pending assistant message.
    private fun updatePendingPlanningPhase(rawStage: String) {
        // Stages are matched ignoring case, and unknown stages fall back to READING_STORY.
        val phase = when (rawStage.lowercase()) {
            "accepted", "preparing", "queued" -> PlanningPhase.RECEIVED
            "loading_context", "understanding", "reading_story" -> PlanningPhase.READING_STORY
            "planning", "drafting", "applying_patch" -> PlanningPhase.ADJUSTING_STORYBOARD
            "validating", "reconciling" -> PlanningPhase.VALIDATING
            "retrying" -> PlanningPhase.RETRYING
            "writing_reply", "finalizing" -> PlanningPhase.WRITING_REPLY
            else -> PlanningPhase.READING_STORY
        }
        mutableState.update { state ->
            val pendingAssistant = state.interaction.assistantPending ?: return@update state
            state.copy(
                interaction = state.interaction.copy(
                    assistantPending = pendingAssistant.copy(phase = phase),
                ),
            )
        }
    }

    // Mirrors completePlanning. Only a Rejected failure passes its code to the synthetic event;
    // other failures end the reply with no code.
    private fun failPlanning(reason: CreationFailure) {
        mutableState.update { state ->
            val pendingAssistant = state.interaction.assistantPending
            state.copy(
                planningRefresh = PlanningRefreshState.Failed(reason),
                interaction = if (pendingAssistant == null) {
                    state.interaction
                } else {
                    state.interaction.reduce(
                        PlanningStreamEvent.Failed(
                            clientOperationId = pendingAssistant.clientOperationId,
                            sequence = pendingAssistant.lastSequence + 1,
                            errorCode = (reason as? CreationFailure.Rejected)?.code,
                        ),
                    )
                },
            )
        }
    }

    // Clears only when the given id is still the pending one, so settling an older operation
    // cannot clear a newer one; a null id does nothing.
    private fun clearPendingPlanning(expectedOperationId: ClientOperationId?) {
        expectedOperationId ?: return
        if (pendingPlanningOperationId?.equals(expectedOperationId) == true) {
            pendingPlanningOperationId = null
            pendingPlanningAfterRevision = null
        }
    }

    private fun isTerminalDraftRevisionSubmission(state: DraftRevisionSubmissionState?): Boolean =
        state is DraftRevisionSubmissionState.Applied || state is DraftRevisionSubmissionState.Failed

    // Offline and an expired sync token keep the planning refresh loop running.
    private fun CreationFailure.isRetryablePlanningRefreshFailure(): Boolean =
        this == CreationFailure.Offline ||
            (this is CreationFailure.Rejected && code == "sync_token_expired")

    private fun PlanningStreamEvent.isPotentiallyRetryablePlanningFailure(): Boolean =
        this is PlanningStreamEvent.Failed && errorCode in RETRYABLE_PLANNING_FAILURE_CODES

    /**
     * Turns the edited asset selection of a scene into draft operations:
     * removals, additions, a mode change and, when only the order changed, a reorder.
     */
    private fun operations(state: SceneAssetEditState): List<DraftOperation> {
        val selected = state.selectedAssetIds.toSet()
        val bindingsByAsset = state.scene.bindings.associateBy { it.assetId }
        // A binding is removed when its asset is deselected or its range changed; a changed range
        // is then added again below. Example: a kept binding with a new range yields RemoveBinding
        // followed by AddBinding.
        val removes = state.scene.bindings
            .filterNot { binding ->
                binding.assetId in selected &&
                    state.sourceRanges[binding.assetId] == SceneSourceRangeInput(
                        binding.sourceInMillis,
                        binding.sourceOutMillis
                    )
            }
            .map { binding -> DraftOperation.RemoveBinding(bindingId = binding.id) }
        // Whether a kept binding already holds the primary visual role.
        var role = state.scene.bindings.any {
            it.assetId in selected && it.role == SceneBindingRole.PRIMARY_VISUAL.wireValue
        }
        // Adds cover new assets and kept assets with a changed range, in selection order; assets
        // with no stored range get a null range.
        val adds = state.selectedAssetIds.mapNotNull { assetId ->
            val existing = bindingsByAsset[assetId]
            val range = state.sourceRanges[assetId] ?: SceneSourceRangeInput(null, null)
            if (existing != null && range == SceneSourceRangeInput(existing.sourceInMillis, existing.sourceOutMillis)) {
                return@mapNotNull null
            }
            // Keep a known existing role; otherwise the first new asset becomes the primary visual.
            val bindingRole = existing?.let { binding ->
                SceneBindingRole.entries.firstOrNull { it.wireValue == binding.role }
            } ?: if (role) {
                SceneBindingRole.SUPPORTING_VISUAL
            } else {
                role = true
                SceneBindingRole.PRIMARY_VISUAL
            }
            // An existing PRIMARY_VISUAL binding that is added again also marks the primary role
            // as taken.
            if (bindingRole == SceneBindingRole.PRIMARY_VISUAL) role = true
            DraftOperation.AddBinding(
                sceneId = state.scene.id,
                assetId = assetId,
                role = bindingRole,
                sourceInMillis = range.sourceInMillis,
                sourceOutMillis = range.sourceOutMillis
            )
        }
        // Any mode difference yields one SetSceneMode carrying all three modes.
        val modes = if (
            state.sourceMode == state.scene.sourceMode &&
            state.generationMode == state.scene.generationMode &&
            state.providerInputMode == state.scene.providerInputMode
        ) emptyList() else listOf(
            DraftOperation.SetSceneMode(
                sceneId = state.scene.id,
                sourceMode = state.sourceMode,
                generationMode = state.generationMode,
                providerInputMode = state.providerInputMode
            )
        )
        // A reorder is emitted only when nothing was added or removed, every binding is still
        // selected and the order actually differs from this position order.
        val currentOrder = state.scene.bindings.sortedBy { it.position }.map { it.id }
        val desiredOrder = state.selectedAssetIds.mapNotNull { assetId ->
            bindingsByAsset[assetId]?.id
        }
        // Example: bindings b1 then b2 and a selection ordered [asset of b2, asset of b1] with no
        // range change gives ReorderBindings [b2, b1].
        val order = if (
            removes.isNotEmpty() ||
            adds.isNotEmpty() ||
            desiredOrder.size != currentOrder.size ||
            desiredOrder == currentOrder
        ) emptyList() else listOf(
            DraftOperation.ReorderBindings(sceneId = state.scene.id, bindingIds = desiredOrder)
        )
        // Operations run in this order: removals, additions, mode change, reorder.
        return removes + adds + modes + order
    }

    /** Returns the first problem with the edited selection, or null when it can be applied. */
    private fun validate(
        state: SceneAssetEditState,
        assets: List<ProjectAsset>
    ): SceneAssetEditValidation? {
        // Checks in order: asset count, then mode support (reported as ASSET_UNAVAILABLE), then
        // each selected asset's availability and source range. The first problem found is
        // returned.
        if (state.selectedAssetIds.distinct().size > 5) {
            val operations = operations(state)
            // An over-limit selection is still allowed when it only shrinks the scene.
            val removesOnly = state.selectedAssetIds.distinct().size < state.scene.bindings.size &&
                operations.isNotEmpty() &&
                operations.all { it is DraftOperation.RemoveBinding }
            if (!removesOnly) return SceneAssetEditValidation.TOO_MANY_ASSETS
        }
        if (!isSupportedSceneMode(state.sourceMode, state.generationMode)) {
            return SceneAssetEditValidation.ASSET_UNAVAILABLE
        }
        val byId = assets.associateBy { it.id }
        return state.selectedAssetIds.firstNotNullOfOrNull { assetId ->
            val asset = byId[assetId] ?: return@firstNotNullOfOrNull SceneAssetEditValidation.ASSET_UNAVAILABLE
            when {
                asset.ingestStatus != ProjectAssetIngestStatus.READY ||
                    asset.mediaType == ProjectAssetMediaType.UNKNOWN ->
                    SceneAssetEditValidation.ASSET_UNAVAILABLE
                else -> {
                    val range = state.sourceRanges[assetId] ?: SceneSourceRangeInput(null, null)
                    // One bound set without the other is invalid, and both null means no range. A
                    // set range needs a video of positive duration with 0 <= in < out <= duration.
                    // Example: duration 10000 accepts 0..10000 but rejects 5000..5000.
                    when {
                        (range.sourceInMillis == null) != (range.sourceOutMillis == null) ->
                            SceneAssetEditValidation.INVALID_SOURCE_RANGE
                        range.sourceInMillis == null || range.sourceOutMillis == null -> null
                        asset.mediaType != ProjectAssetMediaType.VIDEO ||
                            asset.durationMillis == null ||
                            asset.durationMillis <= 0L ||
                            range.sourceInMillis < 0L ||
                            range.sourceInMillis >= range.sourceOutMillis ||
                            range.sourceOutMillis > asset.durationMillis ->
                            SceneAssetEditValidation.INVALID_SOURCE_RANGE
                        else -> null
                    }
                }
            }
        }
    }

    // Content and revision of the last attempted send, compared on retry to decide whether its
    // operation id is reused.
    private data class PendingMessageOperation(
        val text: String,
        val references: List<MessageReference>,
        val expectedRevision: Long,
        val allowAgentOverrideUserEdits: Boolean,
        val clientOperationId: ClientOperationId
    )

    private companion object {
        const val DEFAULT_CAPABILITY_REFRESH_ATTEMPTS = 3
        const val DEFAULT_CAPABILITY_REFRESH_INTERVAL_MILLIS = 1000L
        const val DEFAULT_GENERATION_POLL_INTERVAL_MILLIS = 30000L
        const val DEFAULT_PLANNING_REFRESH_INTERVAL_MILLIS = 2000L
        const val DEFAULT_SCENE_DURATION_MILLIS = 3000L
        const val MAX_SCENE_DURATION_MILLIS = 60000L
        const val MIN_SCENE_DURATION_MILLIS = 1000L
    }
}

/**
 * Trimmed titles the placeholder scenes must carry, in position order.
 */
internal val INITIAL_PLACEHOLDER_SCENE_TITLES = listOf("开场", "发展", "收束")

/**
 * Failure codes that leave the assistant reply waiting when they arrive for the awaited operation.
 */
internal val RETRYABLE_PLANNING_FAILURE_CODES = setOf(
    "agent_unavailable",
    "provider_rate_limited",
)

/**
 * NEEDS_USER_ACTION and FAILED are the local statuses treated as final for delivery.
 */
internal fun PendingCreationCommand.isTerminalDeliveryFailure(): Boolean {
    return status == LocalCommandStatus.NEEDS_USER_ACTION ||
        status == LocalCommandStatus.FAILED
}

/**
 * Every state except Idle and Failed blocks new draft writes, so a failed mutation can be retried
 * at once.
 */
fun DraftMutationState.isWriteLocked(): Boolean {
    return this is DraftMutationState.Submitting ||
        this is DraftMutationState.PendingDelivery ||
        this is DraftMutationState.AwaitingWorkspace ||
        this is DraftMutationState.SyncFailed
}

/**
 * finishDraftMutation uses this to replace only a state that belongs to the same operation.
 */
internal fun DraftMutationState.clientOperationIdOrNull(): ClientOperationId? {
    return when (this) {
        DraftMutationState.Idle -> null
        is DraftMutationState.Submitting -> clientOperationId
        is DraftMutationState.PendingDelivery -> clientOperationId
        is DraftMutationState.AwaitingWorkspace -> clientOperationId
        is DraftMutationState.SyncFailed -> clientOperationId
        is DraftMutationState.Failed -> clientOperationId
    }
}

/**
 * Ids of scenes in the newer draft that are new or differ by equality, in draft order. It returns
 * nothing when either draft is missing or the revision did not increase, and deleted scenes are
 * never reported.
 */
fun changedSceneIds(before: DraftRevision?, after: DraftRevision?): Set<SceneId> {
    if (before == null || after == null || after.revision <= before.revision) return emptySet()
    val previous = before.scenes.associateBy { it.id }
    return after.scenes
        .filter { previous[it.id] != it }
        .mapTo(linkedSetOf()) { it.id }
}

/**
 * The earlier draft's id is returned only when the later draft is a newer revision directly
 * parented on it.
 */
fun undoTargetRevisionId(before: DraftRevision?, after: DraftRevision?): String? {
    val target = before?.id ?: return null
    return target.takeIf {
        after != null &&
            after.revision > before.revision &&
            after.parentRevisionId == target
    }
}

/**
 * Makes scene executions stable for display. For each scene it keeps the execution of highest
 * presentation priority, breaking ties by raw status, and keeps an earlier success over a later
 * non-success. Executions are sorted by draft scene order, then batch index, then scene id; scenes
 * not in the draft sort last.
 */
internal fun ProjectWorkspace.withStableSceneProgress(previous: ProjectWorkspace?): ProjectWorkspace {
    val draftOrder = draft?.scenes.orEmpty()
        .withIndex()
        .sortedWith(compareBy({ it.value.position }, { it.index }))
        .mapIndexed { index, value -> value.value.id to index }
        .toMap()
    val previousJobs = previous?.activeJobs.orEmpty().associateBy { it.id }
    return copy(
        activeJobs = activeJobs.map { job ->
            val previousExecutions = previousJobs[job.id]
                ?.sceneExecutions
                .orEmpty()
                .associateBy { it.sceneId }
            val latestExecutions = job.sceneExecutions
                .groupBy { it.sceneId }
                .map { (sceneId, executions) ->
                    val latest = executions.maxWithOrNull(
                        compareBy<SceneExecution> { it.status.presentationPriority }
                            .thenBy { it.rawStatus },
                    ) ?: return@map null
                    // Keep an earlier successful execution when the latest one has not succeeded.
                    val previousSuccess = previousExecutions[sceneId]
                    if (previousSuccess?.status.isSuccessful && !latest.status.isSuccessful) previousSuccess else latest
                }.filterNotNull()
            job.copy(
                sceneExecutions = latestExecutions
                    .sortedWith(
                        compareBy<SceneExecution> { draftOrder[it.sourceSceneId ?: it.sceneId] ?: Int.MAX_VALUE }
                            .thenBy { it.batchIndex ?: 1 }
                            .thenBy { it.sceneId.value },
                    ),
            )
        },
    )
}

/**
 * REUSED counts as success; a null status does not.
 */
private val SceneExecutionStatus?.isSuccessful: Boolean
    get() = this == SceneExecutionStatus.SUCCEEDED || this == SceneExecutionStatus.REUSED

/**
 * The higher value wins when a scene has several executions.
 */
private val SceneExecutionStatus.presentationPriority: Int
    get() = when (this) {
        SceneExecutionStatus.UNKNOWN -> 0
        SceneExecutionStatus.QUEUED -> 1
        SceneExecutionStatus.RUNNING -> 2
        SceneExecutionStatus.CANCELED -> 3
        SceneExecutionStatus.FAILED -> 4
        SceneExecutionStatus.REUSED,
        SceneExecutionStatus.SUCCEEDED -> 5
    }

/**
 * Maps a server planning event to a UI stream event. It returns null for unknown kinds, missing
 * text or content, and tool events without an activity id or code. Assistant text carries a flag
 * saying whether it passed isPublicAssistantText.
 */
fun PlanningEvent.toUiEvent(): PlanningStreamEvent? {
    val operationId = clientOperationId
    val sequence = sequence
    return when (kind) {
        PlanningEventKind.PHASE -> PlanningStreamEvent.PhaseChanged(
            clientOperationId = operationId,
            sequence = sequence,
            phase = when (phase) {
                // UNDERSTANDING, the terminal codes, unknown and null all show as READING_STORY;
                // terminal outcomes arrive as their own event kinds.
                PlanningPhaseCodes.RECEIVED -> PlanningPhase.RECEIVED
                PlanningPhaseCodes.PLANNING -> PlanningPhase.ADJUSTING_STORYBOARD
                PlanningPhaseCodes.RETRYING -> PlanningPhase.RETRYING
                PlanningPhaseCodes.RESPONDING -> PlanningPhase.WRITING_REPLY
                PlanningPhaseCodes.VALIDATING,
                PlanningPhaseCodes.APPLYING,
                PlanningPhaseCodes.COMMITTING -> PlanningPhase.VALIDATING
                PlanningPhaseCodes.COMPLETED -> PlanningPhase.WRITING_REPLY
                PlanningPhaseCodes.FAILED,
                PlanningPhaseCodes.CANCELED,
                PlanningPhaseCodes.UNKNOWN,
                PlanningPhaseCodes.UNDERSTANDING,
                null -> PlanningPhase.READING_STORY
            },
        )
        PlanningEventKind.ASSISTANT_DELTA -> delta?.let {
            PlanningStreamEvent.TextDelta(
                clientOperationId = operationId,
                sequence = sequence,
                delta = it,
                validated = it.isPublicAssistantText(),
            )
        }
        PlanningEventKind.TOOL_STARTED -> {
            val activityId = activityId
            val activityCode = activityCode
            if (activityId.isNullOrBlank() || activityCode.isNullOrBlank()) {
                null
            } else {
                PlanningStreamEvent.ToolStarted(
                    clientOperationId = operationId,
                    sequence = sequence,
                    activityId = activityId,
                    activityCode = activityCode,
                )
            }
        }
        PlanningEventKind.TOOL_COMPLETED -> {
            val activityId = activityId
            val activityCode = activityCode
            if (activityId.isNullOrBlank() || activityCode.isNullOrBlank()) {
                null
            } else {
                // Any activity status other than succeeded or rejected is shown as FAILED.
                PlanningStreamEvent.ToolCompleted(
                    clientOperationId = operationId,
                    sequence = sequence,
                    activityId = activityId,
                    activityCode = activityCode,
                    outcome = when (activityStatus) {
                        "succeeded" -> AgentActivityOutcome.SUCCEEDED
                        "rejected" -> AgentActivityOutcome.REJECTED
                        else -> AgentActivityOutcome.FAILED
                    },
                )
            }
        }
        PlanningEventKind.ASSISTANT_COMPLETED -> content?.let {
            PlanningStreamEvent.TextSnapshot(
                clientOperationId = operationId,
                sequence = sequence,
                content = it,
                validated = it.isPublicAssistantText(),
            )
        }
        // A committed workspace is shown as the validating phase.
        PlanningEventKind.WORKSPACE_COMMITTED -> PlanningStreamEvent.PhaseChanged(
            clientOperationId = operationId,
            sequence = sequence,
            phase = PlanningPhase.VALIDATING,
        )
        PlanningEventKind.COMPLETED -> PlanningStreamEvent.Completed(
            clientOperationId = operationId,
            sequence = sequence,
            workspaceRevision = workspaceRevision,
        )
        PlanningEventKind.FAILED -> PlanningStreamEvent.Failed(
            clientOperationId = operationId,
            sequence = sequence,
            errorCode = errorCode,
            diagnosticId = diagnosticId,
            failureStage = failureStage,
            violationCode = violationCode,
            fieldPath = fieldPath,
        )
        PlanningEventKind.CANCELED -> PlanningStreamEvent.Canceled(
            clientOperationId = operationId,
            sequence = sequence,
        )
        PlanningEventKind.UNKNOWN -> null
    }
}

/**
 * Lower-case markers of internal agent output; text containing any of them is not public.
 */
private val INTERNAL_AGENT_TERMS = listOf(
    "validation_token",
    "candidate_hash",
    "create_proposal",
    "validate_candidate_patch",
    "search_project_assets",
    "inspect_assets",
    "request_asset_selection",
    "base_revision",
    "tool_call_id",
    "asset_id",
    "scene_id",
    "authorization:",
    "bearer ",
    "api_key",
    "arguments=",
    "变更令牌",
    "验证令牌",
    "候选哈希",
    "工具参数",
)

/**
 * Patterns for text that starts with a code fence or bracket, contains a quoted key followed by a
 * colon, or contains a file system path.
 */
private val INTERNAL_REPLY_PATTERNS = listOf(
    Regex("""^(?:```|~~~|[\[{])"""),
    Regex("""[\"'][a-z_][a-z0-9_]*[\"']\s*:"""),
    Regex("""(?:[a-z]:\\|/(?:home|opt|root|tmp|var)/)\S+"""),
)

/**
 * Text is lower-cased and left-trimmed before matching, which is why the markers and patterns are
 * lower case. Blank text is never public.
 */
fun String.isPublicAssistantText(): Boolean {
    val normalized = lowercase().trimStart()
    if (normalized.isBlank()) return false
    return INTERNAL_AGENT_TERMS.none(normalized::contains) &&
        INTERNAL_REPLY_PATTERNS.none { pattern -> pattern.containsMatchIn(normalized) }
}
