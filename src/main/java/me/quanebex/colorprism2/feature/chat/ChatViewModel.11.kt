package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace

class ChatViewModel(
    private val repository: CreationRepository,
    initialProjectId: ProjectId?,
    apiBaseUrl: String,
) {
    /**
     * Loading starts as true only when there is a project to load.
     */
    private val mutableState = MutableStateFlow(
        ChatUiState(
            apiBaseUrl = apiBaseUrl,
            projectId = initialProjectId,
            loadingProject = initialProjectId != null,
        )
    )
    val state: StateFlow<ChatUiState> = mutableState
    private val draftMutationMutex = Mutex()

    suspend fun reconcilePendingDraftRevision(clientOperationId: ClientOperationId) {
        val delivery = mutableState.value.draftMutation as? DraftMutationState.PendingDelivery
            ?: return
        if (delivery.clientOperationId != clientOperationId) return
        // The wait runs outside the mutex so other draft mutations are not blocked; if the flow
        // ends with no terminal submission, nothing changes.
        val submission = repository.observeDraftRevision(clientOperationId)
            .firstOrNull(::isTerminalDraftRevisionSubmission) ?: return
        draftMutationMutex.withLock {
            val current = mutableState.value.draftMutation as? DraftMutationState.PendingDelivery
            // The pending delivery may have been replaced or finished during the wait, so it is
            // checked again under the lock.
            if (current?.clientOperationId != clientOperationId) return
            when (val result = reconcileDraftRevisionState(submission, delivery.expectedRevision)) {
                // A null result leaves the mutation and editors as they are.
                null -> Unit
                is CreationResult.Success -> {
                    finishDraftMutation(clientOperationId, DraftMutationState.Idle)
                    closeDraftEditors(clientOperationId)
                }
                is CreationResult.Failure -> {
                    when {
                        // A sync failure is kept so the editors wait for a workspace retry instead
                        // of being failed.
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

    private suspend fun refreshAndRebaseDraftEditors(clientOperationId: ClientOperationId) {
        // If the refresh fails, the editors keep their old scene and base revision.
        val draft = (repository.refresh(mutableState.value.projectId) as? CreationResult.Success)
            ?.value
            ?.also(::onWorkspace)
            ?.draft
            ?: return
        mutableState.update { current ->
            current.copy(
                sceneEdit = current.sceneEdit?.let { editor ->
                    val scene = draft.scenes.firstOrNull { it.id == editor.scene.id }
                    // Only this operation's editors are rebased, only forward, and only while
                    // their scene still exists in the draft.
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

    suspend fun retryDraftWorkspaceRefresh(): CreationResult<ProjectWorkspace>? =
        draftMutationMutex.withLock {
            // Returns null when no sync failure is pending.
            val failed = mutableState.value.draftMutation as? DraftMutationState.SyncFailed
                ?: return@withLock null
            // Shown as awaiting the workspace during the refresh; any failure below restores
            // SyncFailed with the new reason.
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
                    // Without a draft, the project's current revision counts as the visible one.
                    val visibleRevision = draft?.revision ?: workspaceResult.value.project.currentRevision
                    // The applied write must be visible: with an applied revision of 7, a refresh
                    // at 6 fails as a conflict and is not applied.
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
}
