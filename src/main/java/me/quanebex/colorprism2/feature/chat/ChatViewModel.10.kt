package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.ProjectId

class ChatViewModel(
    private val repository: CreationRepository,
) {
    internal val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private val draftMutationMutex = Mutex()

    // Submits a draft command under the draft mutation lock, then reconciles the outcome
    // with the first observed draft revision state for the operation.
    private suspend fun submitDraftCommand(
        action: CreationAction,
        projectId: ProjectId,
        expectedRevision: Long,
        clientOperationId: String,
    ): CreationResult<CommandReceipt> {
        // Every guard and the Submitting update run under this lock, so two commands cannot both
        // pass the write-lock and revision checks. A return inside the block still releases the
        // lock.
        return draftMutationMutex.withLock {
            val current = mutableState.value
            if (current.projectId != projectId) {
                // All guards run before any state change, so a rejected command leaves the state
                // untouched.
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
            // This is recorded before the suspending submit, and commandId stays null because no
            // receipt exists yet.
            mutableState.update {
                it.copy(
                    draftMutation = DraftMutationState.Submitting(
                        clientOperationId = clientOperationId,
                        expectedRevision = expectedRevision,
                        commandId = null,
                    )
                )
            }
            val result = repository.submit(action)
            when (result) {
                is CreationResult.Failure -> finishDraftMutation(
                    clientOperationId,
                    DraftMutationState.Failed(clientOperationId, result.reason, null),
                )

                else -> {
                    // Only the first emission is read. A flow that completes without emitting
                    // gives null, which ends as Idle below.
                    val revisionState = repository
                        .observeDraftRevision(clientOperationId)
                        .firstOrNull()
                    // A Pending state counts only when it matches this project and expected
                    // revision. Anything else goes through reconciliation.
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
                                    null,
                                )
                            )
                        }
                        markDraftEditorsPendingDelivery(clientOperationId)
                        // This returns with the mutation still in PendingDelivery, and nothing in
                        // this method moves it back to Idle.
                        return result
                    }
                    val reconciled = revisionState?.let { reconcileDraftRevisionState(it, expectedRevision) }
                    when (reconciled) {
                        null, is CreationResult.Success -> {
                            finishDraftMutation(clientOperationId, DraftMutationState.Idle)
                        }

                        is CreationResult.Failure -> {
                            // A sync failure already recorded its own state; leave it in place.
                            if (mutableState.value.draftMutation !is DraftMutationState.SyncFailed) {
                                // On a conflict, editors are rebased before Failed is recorded.
                                if (reconciled.reason is CreationFailure.Conflict) {
                                    refreshAndRebaseDraftEditors(clientOperationId)
                                }
                                finishDraftMutation(
                                    clientOperationId,
                                    DraftMutationState.Failed(clientOperationId, reconciled.reason, null),
                                )
                            }
                            // The caller gets the reconciled failure even though the submit itself
                            // succeeded.
                            return reconciled
                        }
                    }
                }
            }
            // This is the submit result, returned for a submit failure and for a reconciled
            // success or missing revision state.
            result
        }
    }

}
