package me.quanebex.colorprism2.feature.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId

internal class ChatViewModel(
    private val repository: CreationRepository,
    private val composerDraftStore: ComposerDraftStore?,
    private val planningRefreshDelay: suspend () -> Unit,
) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState
    private val planningRefreshMutex = Mutex()
    private var composerEditedLocally = false
    private var composerPersistenceJob: Job? = null
    private var pendingPlanningAfterRevision: Long? = null
    private var pendingPlanningOperationId: ClientOperationId? = null

    suspend fun refreshPlanningUntilSettled(afterRevision: Long?) {
        // Only one refresh loop runs at a time, so state updates from two loops never interleave.
        planningRefreshMutex.withLock {
            val expectedOperationId = pendingPlanningOperationId
            // A null argument falls back to the pending revision, then to the current revision.
            val afterRevision = afterRevision ?: pendingPlanningAfterRevision ?: mutableState.value.currentRevision
            var attempt = 0L
            var storyJobId = mutableState.value.workspace?.latestStoryPlanJob?.id
            var observedPlanningAction = false
            var previousJobId: JobId? = null
            try {
                // Runs until a break when no operation id was pending at the start; otherwise it
                // stops as soon as another caller replaces or clears the pending operation id.
                while (expectedOperationId == null || pendingPlanningOperationId == expectedOperationId) {
                    // Saturates at Long.MAX_VALUE instead of wrapping to a negative attempt count.
                    if (attempt < Long.MAX_VALUE) {
                        attempt += 1
                    }
                    mutableState.update { state ->
                        state.copy(planningRefresh = PlanningRefreshState.Refreshing(attempt))
                    }
                    val result = repository.refresh(mutableState.value.projectId)
                    // The refresh call suspends, so the pending id is checked again and a result
                    // for a superseded operation is dropped without touching state.
                    if (expectedOperationId != null && pendingPlanningOperationId != expectedOperationId) break
                    when (result) {
                        is CreationResult.Success -> {
                            onWorkspace(result.value)
                            val draft = result.value.draft
                            val firstObservation = !observedPlanningAction
                            observedPlanningAction = true
                            val active = when (expectedOperationId) {
                                null -> result.value.storyPlanJob(previousJobId)
                                else -> result.value.storyPlanJob(expectedOperationId, previousJobId)
                            }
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
                            previousJobId = settledJob?.id ?: previousJobId
                            settledJob?.stage?.let(::updatePendingPlanningPhase)
                            when (settledJob?.status) {
                                // Without an operation id, a completed job does not end planning
                                // while the draft is still the initial placeholder, so polling
                                // goes on.
                                CreationJobStatus.COMPLETED -> if (expectedOperationId != null || draft?.isInitialPlanningPlaceholder() != true) {
                                    completePlanning(result.value.currentDraftRevision())
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                // A retryable failure keeps polling.
                                CreationJobStatus.FAILED -> if (!settledJob.failureRetryable) {
                                    failPlanning(settledJob.planningFailure())
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                CreationJobStatus.CANCELLED -> {
                                    failPlanning(CreationFailure.Rejected("story_plan_canceled", null, "retry"))
                                    clearPendingPlanning(expectedOperationId)
                                    break
                                }
                                else -> Unit
                            }
                            // A draft newer than the starting revision that has scenes ends
                            // planning even when no job has settled.
                            if (draft != null && draft.revision > afterRevision && draft.scenes.isNotEmpty()) {
                                completePlanning(draft.revision)
                                clearPendingPlanning(expectedOperationId)
                                break
                            }
                            // These shortcuts apply only to the first response without an
                            // operation id: existing content or an already finished latest job
                            // ends planning at once.
                            if (expectedOperationId == null && firstObservation && settledJob == null) {
                                if (draft?.hasUserOrPlannedContent() == true) {
                                    completePlanning(result.value.currentDraftRevision())
                                    break
                                }
                                if (result.value.latestStoryPlanJob?.status.isTerminalStoryPlanStatus()) {
                                    completePlanning(result.value.currentDraftRevision())
                                    break
                                }
                            }
                            // When the state had no job id at the start, the first response's
                            // latest job becomes the baseline, so later rounds can tell it apart
                            // from a new job.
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
                    // Also waits here after a retryable refresh failure.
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
                composerValidationStatus = draft.reference.validationStatus(state.workspace),
            )
        }
    }

    suspend fun awaitComposerPersistence() {
        composerPersistenceJob?.join()
    }

}
