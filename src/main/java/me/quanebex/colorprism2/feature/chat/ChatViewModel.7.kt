package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.SceneTextField

class ChatViewModel(
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    private var pendingPlanningOperationId: ClientOperationId? = null
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    fun onPlanningStreamEvent(event: PlanningStreamEvent) {
        val previous = mutableState.value
        // True when the event belongs to the operation this view model queued, or to the one the
        // interaction shows as pending.
        val pendingWasQueued = pendingPlanningOperationId == event.clientOperationId ||
            previous.interaction.assistantPending?.clientOperationId == event.clientOperationId
        val shouldClosePlanning = event is PlanningStreamEvent.Completed ||
            event is PlanningStreamEvent.Failed ||
            event is PlanningStreamEvent.Canceled
        // Terminal events of another operation are ignored once a refresh is in progress.
        if (shouldClosePlanning && !pendingWasQueued && previous.planningRefresh != PlanningRefreshState.Idle) return
        // A retryable failure of the queued operation leaves the interaction, the refresh state
        // and the pending id untouched, so a later event for the same operation still counts as
        // queued.
        val retryableFailed = isPotentiallyRetryablePlanningFailure(event) && pendingWasQueued
        mutableState.update { current ->
            val markDelivery = current.messageSubmission is MessageSubmissionState.Queued &&
                pendingPlanningOperationId == event.clientOperationId
            val interaction = if (markDelivery) {
                current.interaction.markDelivery(event.clientOperationId, OptimisticDelivery.SENT)
            } else {
                current.interaction
            }.let { if (retryableFailed) it else it.reduce(event) }
            val nextRefresh = when {
                // Falls back to the current revision when the event carries none.
                event is PlanningStreamEvent.Completed && pendingWasQueued ->
                    PlanningRefreshState.Completed(
                        event.workspaceRevision ?: current.currentRevision,
                    )

                // Unlike Completed and Canceled, this branch does not need pendingWasQueued. A
                // failure of another operation only gets here while the refresh is Idle, because
                // of the early return above.
                event is PlanningStreamEvent.Failed && !retryableFailed ->
                    PlanningRefreshState.Failed(
                        CreationFailure.Rejected(
                            errorCode = event.errorCode ?: "planning_failed",
                            null,
                            retryMessageKey = "retry_message",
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
                            retryMessageKey = "retry",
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
        // A retryable failure is skipped here, so the pending operation stays registered.
        if (
            event is PlanningStreamEvent.Completed ||
            (event is PlanningStreamEvent.Failed && !retryableFailed) ||
            event is PlanningStreamEvent.Canceled
        ) {
            clearPendingPlanning(event.clientOperationId)
        }
    }

    suspend fun observePlanningStream(clientOperationId: ClientOperationId) {
        // Resume after the last sequence already seen for this operation.
        val lastSequence = mutableState.value.interaction.assistantPending
            ?.takeIf { it.clientOperationId == clientOperationId }
            ?.lastSequence ?: 0L
        // Suspends while the flow runs, feeding each event in order into onPlanningStreamEvent.
        repository.observePlanningEvents(
            projectId = mutableState.value.projectId,
            clientOperationId = clientOperationId,
            lastSequence = lastSequence,
        ).map { it.toPlanningStreamEvent() }.collect(::onPlanningStreamEvent)
    }

    fun beginSceneEdit(scene: DraftScene, revision: Long) {
        val snapshot = mutableState.value
        val draft = snapshot.workspace?.draft ?: return
        // Editing only starts when the given revision matches both the state's current revision
        // and the draft's revision. Otherwise it returns without any signal.
        if (
            !StoryboardCurtainPolicy.canEditDraft(draft.scenes.size) ||
            isWriteLocked(snapshot.draftMutation) ||
            scene.isReadOnly ||
            revision != snapshot.currentRevision ||
            revision != draft.revision
        ) return
        // The baseline comes from the draft's copy of the scene, not the caller's argument.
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

    fun setSceneEditText(field: SceneTextField, value: String) {
        mutableState.update { current ->
            val edit = current.sceneEdit ?: return@update current
            // Changes are ignored while a save is in flight. Any other change clears earlier
            // failure and validation.
            if (edit.isSubmitting) return@update current
            current.copy(
                sceneEdit = when (field) {
                    SceneTextField.TITLE -> edit.copy(title = value, failure = null, validation = null)
                    SceneTextField.DESCRIPTION -> edit.copy(description = value, failure = null, validation = null)
                    SceneTextField.NARRATION -> edit.copy(narration = value, failure = null, validation = null)
                    // MOTION_PROMPT leaves the edit unchanged.
                    SceneTextField.MOTION_PROMPT -> edit
                },
            )
        }
    }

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
        // Both bounds are inclusive: 1,000 and 60,000 ms pass, but 999 and 60,001 are rejected.
        // The stale-revision check runs first, so a stale edit reports STALE_REVISION even when
        // its duration is also out of range.
        if (edit.targetDurationMillis !in 1_000L..60_000L) {
            mutableState.update {
                it.copy(
                    sceneEdit = it.sceneEdit?.copy(validation = SceneEditValidation.INVALID_DURATION),
                )
            }
            return
        }
        // Only fields that differ from the scene captured when editing began produce operations,
        // so at most four are sent.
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
        // With nothing changed, the editor closes without a request. This happens before the
        // write-lock check, so it also works while writes are locked.
        if (operations.isEmpty()) {
            dismissSceneEdit()
            return
        }
        // While writes are locked, save does nothing and the editor stays open with its text.
        if (isWriteLocked(snapshot.draftMutation)) return
        // A fresh id is made for each save and stored on the edit before submitting, so results
        // and delivery can be matched to this save.
        val clientOperationId = clientOperationIdFactory()
        mutableState.update {
            it.copy(
                sceneEdit = it.sceneEdit?.copy(
                    isSubmitting = true,
                    failure = null,
                    validation = null,
                    submittedClientOperationId = clientOperationId,
                ),
            )
        }
        when (
            val result = submitDraftRevision(
                CreationAction.CreateDraftRevision(
                    projectId = snapshot.projectId,
                    baseRevision = edit.baseRevision,
                    operations = operations,
                    clientOperationId = clientOperationId,
                ),
            )
        ) {
            is CreationResult.Success -> {
                // Editors stay open while delivery of this same operation is still pending.
                val mutation = mutableState.value.draftMutation
                if (mutation !is DraftMutationState.PendingDelivery || mutation.clientOperationId != clientOperationId)
                    closeDraftEditors(clientOperationId)
            }

            is CreationResult.Failure -> {
                // If the draft sync itself failed, the editors wait for sync instead of showing
                // this request's failure.
                if (mutableState.value.draftMutation is DraftMutationState.SyncFailed)
                    markDraftEditorsAwaitingSync(clientOperationId)
                else finishSceneEditFailure(clientOperationId, result.reason)
            }
        }
    }

    fun dismissSceneEdit() {
        mutableState.update {
            val edit = it.sceneEdit ?: return@update it
            // An in-flight save keeps the editor open.
            if (edit.isSubmitting) return@update it
            it.copy(sceneEdit = null)
        }
    }

}
