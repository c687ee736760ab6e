package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.isSupportedSceneMode

class ChatViewModel(
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    fun setSceneMode(
        sourceMode: SceneSourceMode,
        generationMode: SceneGenerationMode,
    ): Boolean {
        if (!isSupportedSceneMode(sourceMode, generationMode)) return false
        val edit = mutableState.value.sceneAssetEdit ?: return false
        if (edit.isSubmitting || edit.scene.isReadOnly) return false
        mutableState.update {
            val currentEdit = it.sceneAssetEdit
            // State can change between the checks above and this update, so the submitting guard
            // is repeated here. While a save is in flight the edit is left untouched.
            if (currentEdit == null || currentEdit.isSubmitting) {
                it
            } else {
                it.copy(
                    sceneAssetEdit =
                        currentEdit.copy(
                            sourceMode = sourceMode,
                            generationMode = generationMode,
                            errorMessage = null,
                            validation = null,
                            clientOperationId = null,
                        ),
                )
            }
        }
        return true
    }

    suspend fun saveSceneAssetEdit() {
        val snapshot = mutableState.value
        val draft = snapshot.sceneAssetEdit ?: return
        if (draft.isSubmitting) return
        // Drafts built on an older revision are never sent. The user gets a stale-revision
        // validation instead.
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
        // An edit with nothing to change closes without sending a command.
        if (operations.isEmpty()) {
            dismissSceneAssetEdit()
            return
        }
        // This returns silently while writes are locked, leaving the draft open and not
        // submitting.
        if (isWriteLocked(snapshot.draftMutation)) return

        // A new id is taken per attempt and stored on the edit before the call, so the result can
        // be matched to this submission.
        val operationId = clientOperationIdFactory()
        mutableState.update { state ->
            state.copy(
                sceneAssetEdit =
                    state.sceneAssetEdit?.copy(
                        isSubmitting = true,
                        errorMessage = null,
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
                val pendingOperationId =
                    (mutableState.value.draftMutation as? DraftMutationState.PendingDelivery)?.clientOperationId
                // If the state is still pending delivery under this same operation id, the editors
                // stay open. They are closed only when that pending state is gone or belongs to
                // another operation.
                if (pendingOperationId != operationId) {
                    closeDraftEditors(operationId)
                }
            }

            is CreationResult.Failure -> {
                // When sync has failed, the edit is kept awaiting sync instead of being shown as a
                // submission error.
                if (mutableState.value.draftMutation is DraftMutationState.SyncFailed) {
                    markDraftEditorsAwaitingSync(operationId)
                } else {
                    finishSceneAssetEditFailure(operationId, result.reason)
                }
            }
        }
    }

    suspend fun submitDraftRevision(action: CreationAction.CreateDraftRevision): CreationResult<CommandReceipt> {
        // Empty operation lists are rejected locally, for any caller, before anything is sent.
        if (action.operations.isEmpty()) {
            return CreationResult.Failure(CreationFailure.Rejected("empty_draft_operations", null, null))
        }
        return submitDraftCommand(action, action.projectId, action.expectedRevision, action.clientOperationId)
    }

    suspend fun undoLastRevision(): CreationResult<CommandReceipt>? {
        val snapshot = mutableState.value
        // This returns null when there is no revision to undo to. The restore expects the current
        // revision.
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
}
