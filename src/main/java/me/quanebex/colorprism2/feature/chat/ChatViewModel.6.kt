package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.SceneId

class ChatViewModel {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private var composerEditedLocally = false
    private var pendingPlanningOperationId: String? = null
    private var pendingPlanningAfterRevision: Long? = null

    /**
     * Applies pending command ledger entries.
     *
     * Chat messages of this project that the server workspace does not hold yet
     * become optimistic messages, and the queued message submission follows the
     * matching command.
     */
    fun onPendingCommands(commands: List<PendingCreationCommand>) {
        reconcileNonMessageCommands(commands)
        // Pending-planning values are stashed here and copied to the fields only after update
        // returns, because MutableStateFlow.update can run its lambda more than once on
        // contention.
        var pendingPlanning: Pair<ClientOperationId, Long>? = null
        mutableState.update { state ->
            val serverMessageIds = state.workspace?.messages.orEmpty()
                .mapNotNull { it.clientOperationId }
                .toSet()
            // Only chat messages for the current project whose client operation id is not yet in
            // the server workspace become optimistic messages.
            val unsettledOperations = commands.filter { command ->
                val message = command.chatMessage
                message != null &&
                    message.projectId == state.projectId &&
                    message.clientOperationId !in serverMessageIds
            }
            // An unsettled command that already failed terminally is added as an optimistic
            // message and immediately marked FAILED.
            var interaction = unsettledOperations.fold(state.interaction) { current, command ->
                val message = requireNotNull(command.chatMessage)
                current.addOptimisticMessage(
                    clientOperationId = message.clientOperationId,
                    text = message.text,
                    references = message.references,
                ).let { next ->
                    if (!isTerminalDeliveryFailure(command)) {
                        next
                    } else {
                        next.markDelivery(message.clientOperationId, OptimisticDelivery.FAILED)
                    }
                }
            }
            // Optimistic messages are added first and then reconciled against the server ids.
            interaction = interaction.reconcileWorkspace(serverMessageIds)
            val submittedCommand = state.messageSubmission.let { submission ->
                if (submission is MessageSubmissionState.Queued) {
                    commands.firstOrNull { it.id == submission.receipt.commandId }
                } else {
                    null
                }
            }
            // The submission stays Queued as long as its command is missing from the list. Only
            // the interaction is refreshed.
            if (state.messageSubmission is MessageSubmissionState.Queued && submittedCommand == null) {
                // A queued submission whose command is no longer pending keeps its state.
                return@update state.copy(interaction = interaction)
            }
            // Which command drives the submission, in order: the queued command if it has not
            // failed terminally, then the newest non-failed unsettled command, then the newest
            // unsettled command, then the failed queued command. With none of these, only the
            // interaction changes.
            val command = submittedCommand?.takeUnless(::isTerminalDeliveryFailure)
                ?: unsettledOperations.lastOrNull { !isTerminalDeliveryFailure(it) }
                ?: unsettledOperations.lastOrNull()
                ?: submittedCommand
                ?: return@update state.copy(interaction = interaction)
            // The queued submission's own operation id is reused only when the chosen command is
            // that same queued command.
            val operationId = command.chatMessage?.clientOperationId
                ?: (state.messageSubmission as? MessageSubmissionState.Queued)
                    ?.clientOperationId
                    ?.takeIf { command.id == (state.messageSubmission as MessageSubmissionState.Queued).receipt.commandId }
            val messageSubmission = MessageSubmissionState.Queued(
                receipt = CommandReceipt(command.id, command.status),
                lastFailureCode = command.lastFailureCode,
                clientOperationId = operationId,
            )
            if (isTerminalDeliveryFailure(command)) {
                val failure = CreationFailure.Rejected(
                    code = command.lastFailureCode ?: "message_submission_failed",
                    null,
                    retryability = "retry_message",
                )
                // Without an operation id there is no optimistic message to mark, so only the
                // submission becomes Failed.
                val failedOperationId = operationId ?: return@update state.copy(
                    messageSubmission = MessageSubmissionState.Failed(failure),
                    interaction = interaction,
                )
                state.copy(
                    messageSubmission = MessageSubmissionState.Failed(failure),
                    interaction = interaction.markDelivery(failedOperationId, OptimisticDelivery.FAILED),
                )
            } else {
                // Planning is tracked only for commands that carry a chat message, keyed to the
                // revision that message expected.
                command.chatMessage?.let { message ->
                    pendingPlanning = message.clientOperationId to message.expectedRevision
                }
                state.copy(
                    messageSubmission = messageSubmission,
                    interaction = interaction,
                )
            }
        }
        pendingPlanning?.let { (operationId, afterRevision) ->
            pendingPlanningOperationId = operationId.value
            pendingPlanningAfterRevision = afterRevision
        }
    }

    fun clearSceneHighlights() = mutableState.update {
        it.copy(highlightedSceneIds = emptySet())
    }

    fun onComposerChanged(text: String) {
        composerEditedLocally = true
        mutableState.update {
            it.copy(
                composerText = text,
                generation = afterComposerEdit(it.generation),
            )
        }
        persistComposer()
    }

    fun referenceScene(sceneId: SceneId, revision: Long) {
        val current = mutableState.value
        // A reference to a scene from a stale revision is ignored.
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

    fun requestDirectorEdit(sceneId: SceneId, revision: Long) {
        val current = mutableState.value
        val draft = current.workspace?.draft ?: return
        // The revision must match both the current revision and the draft's revision, and the
        // scene must exist in the draft.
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

    /**
     * Override can be on only while a valid scene reference is attached. Setting or clearing a
     * reference resets it to false.
     */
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
        // Attachments are capped at 9. Adding a tenth asset is a no-op, but removing one always
        // works.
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

    /**
     * Removal skips the workspace check, so an asset that is no longer ready can still be
     * detached.
     */
    fun clearComposerAsset(assetId: ProjectAssetId) = mutableState.update {
        it.copy(composerAssetIds = it.composerAssetIds - assetId)
    }

}
