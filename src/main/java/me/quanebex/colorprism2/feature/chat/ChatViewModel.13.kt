package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.MessageReference

class ChatViewModel(
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    private val messageSubmissionMutex = Mutex()
    private var pendingMessageOperation: PendingMessageOperation? = null
    private var pendingPlanningOperationId: ClientOperationId? = null
    private var pendingPlanningAfterRevision: Long? = null

    private fun finishDraftEditorsFailure(clientOperationId: ClientOperationId, reason: CreationFailure) {
        finishSceneEditFailure(clientOperationId, reason)
        finishSceneAssetEditFailure(clientOperationId, reason)
    }

    /**
     * Only editors owned by this operation id are closed. Other edits stay open.
     */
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

    /**
     * An edit that is still submitting cannot be dismissed.
     */
    fun dismissSceneAssetEdit() {
        mutableState.update { current ->
            current.copy(
                sceneAssetEdit = current.sceneAssetEdit?.takeIf(SceneAssetEditState::isSubmitting),
            )
        }
    }

    /**
     * The mutex serializes sends, so two concurrent calls cannot both pass the Idle/Failed check
     * and submit the same composer twice.
     */
    suspend fun sendMessage(): Boolean = messageSubmissionMutex.withLock {
        var current = mutableState.value
        val text = current.composerText
        // A send needs text or at least one asset, and is refused while another submission is
        // Submitting or Queued. Only Idle and Failed allow a new attempt.
        if ((text.isBlank() && current.composerAssetIds.isEmpty()) ||
            current.messageSubmission !is MessageSubmissionState.Idle &&
            current.messageSubmission !is MessageSubmissionState.Failed
        ) {
            return@withLock false
        }
        // An unsettled planning message blocks sending. The workspace is refreshed first so that a
        // stale view does not block needlessly.
        if (current.hasUnsettledPlanningMessage()) {
            if (current.workspace != null) {
                when (val refresh = repository.refresh(current.projectId)) {
                    is CreationResult.Success -> {
                        mutableState.update { it.copy(status = null) }
                        onWorkspace(refresh.value)
                        // onWorkspace changes the state, so the snapshot is re-read before the
                        // check is repeated.
                        current = mutableState.value
                    }
                    is CreationResult.Failure -> {
                        // A refresh failure goes into status and leaves messageSubmission
                        // unchanged.
                        mutableState.update { it.copy(status = refresh.reason) }
                        return@withLock false
                    }
                }
            }
            if (current.hasUnsettledPlanningMessage()) {
                // Any plan job needing manual review or with an unknown provider submission turns
                // the rejection into "reconcile". Otherwise it is "wait_or_cancel".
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
                            status = CreationFailure.Rejected(
                                message = if (unknownSubmission) {
                                    "provider_submission_unknown"
                                } else {
                                    "planning_in_progress"
                                },
                                null,
                                action = if (unknownSubmission) "reconcile" else "wait_or_cancel",
                            ),
                        ),
                    )
                }
                return@withLock false
            }
        }
        val reference = current.composerReference
        // A reference that is not VALID refuses the send without touching state.
        val referenceStale = reference != null &&
            current.composerReferenceStatus != ComposerReferenceStatus.VALID
        if (referenceStale) return@withLock false
        // The composer reference comes first, then assets in order. distinct drops repeats, so
        // assets [a, a, b] send as two asset references.
        val references = buildList {
            reference?.let(::add)
            current.composerAssetIds.forEach { assetId ->
                add(MessageReference.Asset(assetId))
            }
        }.distinct()
        val messageText = text.ifBlank { "请结合这些图片继续创作" }
        // The override flag is only sent with a scene reference.
        val allowOverride = current.allowAgentOverrideUserEdits && reference is MessageReference.Scene

        // Reuse the previous operation id when the same message is retried unchanged
        val operation = pendingMessageOperation?.takeIf {
            // An unchanged retry (same text, references, revision and override) keeps the earlier
            // clientOperationId. Any change mints a new one.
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
        // The optimistic message is added before the network call. On failure it is marked FAILED
        // rather than removed.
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
        // The pending operation is cleared only on success and only if it is still this one. After
        // a failure it is kept for the retry.
        if (result is CreationResult.Success &&
            pendingMessageOperation?.clientOperationId == clientOperationId
        ) {
            pendingMessageOperation = null
        }
        // The composer is cleared only if the user has not changed its text, reference or assets
        // since the snapshot. Edits made during submission survive.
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
                        status = result.value,
                        clientOperationId = clientOperationId,
                    ),
                )
                is CreationResult.Failure -> it.copy(
                    messageSubmission = MessageSubmissionState.Failed(
                        status = result.reason,
                    ),
                    interaction = it.interaction.markDelivery(clientOperationId, OptimisticDelivery.FAILED),
                )
            }
        }
        if (result is CreationResult.Success) {
            // The planning operation and the revision it was sent against are recorded only after
            // a successful submit.
            pendingPlanningOperationId = clientOperationId
            pendingPlanningAfterRevision = current.currentRevision
            persistComposer()
            true
        } else {
            false
        }
    }

}
