package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectWorkspace

class ChatViewModel {
    private val mutableState = MutableStateFlow(ChatUiState())

    private var pendingPlanningAfterRevision: Long? = null
    private var pendingPlanningOperationId: ClientOperationId? = null

    private fun MessageReference?.validationStatus(
        workspace: ProjectWorkspace?,
    ): ComposerReferenceStatus {
        if (this == null) return ComposerReferenceStatus.NONE
        // The workspace is not loaded yet, so the reference is reported as CHECKING instead of
        // INVALID.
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

    /**
     * A missing draft counts as having no read-only scenes.
     */
    private fun ChatUiState.hasReadOnlyDraft(): Boolean = workspace
        ?.draft
        ?.scenes
        .orEmpty()
        .any { it.isReadOnly }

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

    private fun GenerationUiState.pendingGenerationOperationId(): ClientOperationId? = when (this) {
        is GenerationUiState.Queued -> clientOperationId
        is GenerationUiState.WaitingForSubmission -> clientOperationId
        else -> null
    }

    private fun CreationFailure.requiresGenerationManualReview(): Boolean = this is CreationFailure.Rejected &&
            code == "provider_submission_unknown" &&
            userAction == "manual_review"

    private fun CreationFailure.allowsNewGenerationIntent(): Boolean = this is CreationFailure.Rejected && userAction == "retry"

    private fun CreationJob.planningFailure(): CreationFailure = CreationFailure.Rejected(
        failureCode ?: "story_plan_failed",
        null,
        "retry",
        diagnosticId,
        failureStage,
        violationCode,
        failureFieldPath,
    )

    private fun ProjectWorkspace.storyPlanJob(
        expectedOperationId: ClientOperationId?,
        targetJobId: JobId?,
    ): CreationJob? {
        // A known target job id takes priority; otherwise the job is found through the latest
        // message stamped with the expected operation id. A null operation id never matches, so
        // this returns null.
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

    /**
     * When several story-plan jobs are active, the last one in activeJobs wins.
     */
    private fun ProjectWorkspace.activeStoryPlanJob(): CreationJob? =
        activeJobs.lastOrNull { it.kind == CreationJobKind.STORY_PLAN }

    private fun ProjectWorkspace.storyPlanJobs(): List<CreationJob> {
        // Active jobs come first, so distinctBy keeps their copy when latestStoryPlanJob has the
        // same id.
        return (activeJobs + listOfNotNull(latestStoryPlanJob))
            .filter { job -> job.kind == CreationJobKind.STORY_PLAN }
            .distinctBy { it.id }
    }

    private fun CreationJobStatus.isTerminalStoryPlanStatus(): Boolean = this == CreationJobStatus.SUCCEEDED || this == CreationJobStatus.FAILED || this == CreationJobStatus.CANCELED

    /**
     * Without a draft, the project's current revision is used.
     */
    private fun ProjectWorkspace.currentDraftRevision(): Long = draft?.revision ?: project.currentRevision

    private fun DraftRevision.hasUserOrPlannedContent(): Boolean {
        // A draft with no scenes never counts as having content.
        if (scenes.isEmpty()) return false
        return !isInitialPlanningPlaceholder()
    }

    // A first-revision draft whose scenes are still the untouched placeholder scenes.
    private fun DraftRevision.isInitialPlanningPlaceholder(): Boolean {
        // Revision 1 with exactly the placeholder scene count; sorted scenes must sit at positions
        // 0, 1, 2… in order, carry the matching placeholder title (trimmed), and hold no
        // description, narration or bindings.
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

    private fun completePlanning(refreshedRevision: Long) {
        mutableState.update { state ->
            val pendingAssistant = state.interaction.assistantPending
            state.copy(
                planningRefreshState = PlanningRefreshState.Completed(refreshedRevision),
                interaction = if (pendingAssistant == null) {
                    state.interaction
                } else {
                    state.interaction.reduce(
                        PlanningStreamEvent.Completed(
                            operationId = pendingAssistant.clientOperationId,
                            eventSequence = pendingAssistant.lastSequence + 1,
                            refreshedRevision = refreshedRevision,
                            safeReferences = null,
                        ),
                    )
                },
            )
        }
    }

    // Maps a raw planning stage to the phase shown on the pending assistant message.
    private fun updatePendingPlanningPhase(rawStage: String) {
        // Matching ignores case. Unknown stages fall back to READING_STORY instead of failing.
        val phase = when (rawStage.lowercase()) {
            "accepted", "preparing", "queued" -> PlanningPhase.RECEIVED
            "loading_context", "understanding", "reading_story" -> PlanningPhase.READING_STORY
            "planning", "drafting", "applying_patch" -> PlanningPhase.ADJUSTING_STORYBOARD
            "validating", "reconciling" -> PlanningPhase.VALIDATING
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

    private fun failPlanning(reason: CreationFailure) {
        mutableState.update { state ->
            val pendingAssistant = state.interaction.assistantPending
            state.copy(
                planningRefreshState = PlanningRefreshState.Failed(reason),
                interaction = if (pendingAssistant == null) {
                    state.interaction
                } else {
                    state.interaction.reduce(
                        PlanningStreamEvent.Failed(
                            operationId = pendingAssistant.clientOperationId,
                            eventSequence = pendingAssistant.lastSequence + 1,
                            errorCode = (reason as? CreationFailure.Rejected)?.code,
                        ),
                    )
                },
            )
        }
    }

    private fun clearPendingPlanning(expectedOperationId: ClientOperationId?) {
        expectedOperationId ?: return
        // Only the matching operation clears the pending state, so a late result from an older
        // operation leaves a newer pending plan untouched.
        if (pendingPlanningOperationId?.equals(expectedOperationId) == true) {
            pendingPlanningOperationId = null
            pendingPlanningAfterRevision = null
        }
    }

    private fun CreationFailure.isRetryablePlanningRefreshFailure(): Boolean =
        this == CreationFailure.Offline ||
            (this is CreationFailure.Rejected && code == "sync_token_expired")

    private fun PlanningStreamEvent.isPotentiallyRetryablePlanningFailure(): Boolean =
        this is PlanningStreamEvent.Failed && errorCode in RETRYABLE_PLANNING_FAILURE_CODES
}
