package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace

class ChatViewModel(
    private val repository: CreationRepository,
    initialProjectId: ProjectId,
) {
    private val mutableState = MutableStateFlow(ChatUiState(projectId = initialProjectId))
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private val draftMutationMutex = Mutex()

    suspend fun reconcileLatestDraftRevision() {
        // Holding the lock across the whole reconcile, including the refresh, keeps two draft
        // reconciles from interleaving their state writes.
        draftMutationMutex.withLock {
            // Only the first emission is read. An empty flow leaves the state untouched.
            repository.observeLatestDraftRevision(mutableState.value.projectId).firstOrNull()?.let { observed ->
                mutableState.value.let { current ->
                    // Skip submissions for another project or ones the local state has already moved past.
                    val applyLocally = observed.projectId == current.projectId && when (observed) {
                        is DraftRevisionSubmissionState.Applied ->
                            observed.appliedRevision > current.currentRevision
                        else -> observed.expectedRevision >= current.currentRevision
                    }
                    // Leaves only the let block. For example, Applied with appliedRevision 7
                    // against currentRevision 7 is skipped, while Pending with expectedRevision 7
                    // against 7 is applied.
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
                            // Submitting carries this opId, so the finishDraftMutation calls below
                            // match it and are not ignored.
                            mutableState.update { it.copy(draftMutation = DraftMutationState.Submitting(opId, observed.expectedRevision)) }
                            when (val result = reconcileDraftRevisionState(observed)) {
                                null, is CreationResult.Success -> finishDraftMutation(opId, DraftMutationState.Idle)
                                is CreationResult.Failure -> {
                                    // A SyncFailed set during reconcile holds the applied revision
                                    // and the refresh reason, so it is kept instead of being
                                    // replaced by a plain Failed.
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

    /**
     * When expectedRevision is null, only the project and the revision advance are checked.
     */
    private suspend fun reconcileDraftRevisionState(
        observed: DraftRevisionSubmissionState,
        expectedRevision: Long? = null,
    ): CreationResult<ProjectWorkspace>? = when (observed) {
        is DraftRevisionSubmissionState.Pending -> null
        is DraftRevisionSubmissionState.Failed -> CreationResult.Failure(observed.reason)
        is DraftRevisionSubmissionState.Applied -> {
            val current = mutableState.value
            when {
                // Rejects an observation for another project, one whose expectedRevision differs
                // from the caller's, or one that did not advance. For example, expected 3 and
                // applied 3 is a conflict.
                observed.projectId != current.projectId ||
                    expectedRevision != null && observed.expectedRevision != expectedRevision ||
                    observed.appliedRevision <= observed.expectedRevision ->
                    CreationResult.Failure(CreationFailure.Conflict("draft_revision_mismatch", null))
                // The local workspace already covers the applied revision, so no refresh is
                // needed.
                current.currentRevision >= observed.appliedRevision && current.workspace != null ->
                    CreationResult.Success(current.workspace)
                else -> {
                    val opId = observed.clientOperationId
                    val expected = observed.expectedRevision
                    mutableState.update {
                        it.copy(
                            draftMutation = DraftMutationState.AwaitingWorkspace(
                                clientOperationId = opId,
                                expectedRevision = expected,
                                appliedRevision = observed.appliedRevision,
                            ),
                        )
                    }
                    // Uses the projectId read before the AwaitingWorkspace update.
                    val success = repository.refresh(current.projectId)
                    when (success) {
                        is CreationResult.Failure -> {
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
                            // The draft's revision wins over the project's. For example, a draft
                            // at revision 4 against applied revision 5 means the change is not yet
                            // visible.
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
                                // Only a workspace at or past the applied revision reaches
                                // onWorkspace.
                                onWorkspace(workspace)
                                success
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Touches only the scene edit of this operation. Otherwise the state is left unchanged.
     */
    private fun finishSceneEditFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        mutableState.update { current ->
            current.sceneEdit
                ?.takeIf { it.clientOperationId == clientOperationId }
                ?.let { current.copy(sceneEdit = it.copy(awaitingSync = false, reason = reason, pendingDelivery = null)) }
                ?: current
        }
    }

    /**
     * Touches only the scene asset edit of this operation. Otherwise the state is left unchanged.
     */
    private fun finishSceneAssetEditFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        mutableState.update { current ->
            current.sceneAssetEdit
                ?.takeIf { it.clientOperationId == clientOperationId }
                ?.let { current.copy(sceneAssetEdit = it.copy(awaitingSync = false, reason = reason, pendingDelivery = null)) }
                ?: current
        }
    }

    /**
     * Replaces the draft mutation state only while it still belongs to the given
     * operation, so a newer mutation cannot be overwritten.
     */
    private fun finishDraftMutation(clientOperationId: ClientOperationId, state: DraftMutationState) {
        // A draftMutation with no operation id yields null and never matches, so it is left as is.
        mutableState.update { current ->
            if (current.draftMutation.clientOperationIdOrNull() != clientOperationId) current
            else current.copy(draftMutation = state)
        }
    }

    /**
     * Only editors bound to this operation are flagged, and their old reason is cleared. Other
     * editors keep their values.
     */
    private fun markDraftEditorsAwaitingSync(clientOperationId: ClientOperationId) {
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(awaitingSync = true, reason = null)
                    ?: current.sceneEdit,
                sceneAssetEdit = current.sceneAssetEdit
                    ?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(awaitingSync = true, reason = null)
                    ?: current.sceneAssetEdit,
            )
        }
    }

    /**
     * Clears awaitingSync and the reason for this operation's editors while delivery is still
     * pending.
     */
    private fun markDraftEditorsPendingDelivery(clientOperationId: ClientOperationId) {
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(awaitingSync = false, reason = null)
                    ?: current.sceneEdit,
                sceneAssetEdit = current.sceneAssetEdit
                    ?.takeIf { it.clientOperationId == clientOperationId }
                    ?.copy(awaitingSync = false, reason = null)
                    ?: current.sceneAssetEdit,
            )
        }
    }
}
