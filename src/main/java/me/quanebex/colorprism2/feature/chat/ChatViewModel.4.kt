package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus

class ChatViewModel {
    private val mutableState: MutableStateFlow<ChatUiState>
    private var pendingPlanningOperationId: ClientOperationId? = null
    private val trackedPlanningJobs = mutableMapOf<ClientOperationId, JobId>()
    private var initialPlanningJobId: JobId? = null

    internal fun onWorkspace(workspace: ProjectWorkspace) {
        // A workspace for another project, or one older than the stored revision, leaves state
        // untouched. With no stored workspace the floor is Long.MIN_VALUE, so the first workspace
        // of the project is always accepted.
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
                val stableWorkspace = workspace.withStableSceneProgress(previous.workspace)
                val previousDraft = previous.workspace?.draft
                val currentDraft = stableWorkspace.draft
                val changedSceneIds = previousDraft.changedSceneIds(currentDraft)
                val targetRevisionId = previousDraft.undoTargetRevisionId(currentDraft)
                val revision = currentDraft?.revision ?: stableWorkspace.project.currentRevision
                // A queued submission goes back to Idle only once a message carrying the pending
                // planning operation id shows up. Until then it stays queued.
                val submitted = (previous.messageSubmission as? MessageSubmissionState.Queued)
                    ?.takeIf { pendingPlanningOperationId != null && stableWorkspace.messages.any { message ->
                        message.clientOperationId == pendingPlanningOperationId
                    } }
                val assistantIds = stableWorkspace.messages.mapNotNull { it.clientOperationId }
                    .toSet()
                // An active STORY_PLAN job wins. Otherwise the latest story plan job counts only
                // if it failed and is retryable, so the user can retry it.
                val latestPlanningJob = stableWorkspace.activeJobs.lastOrNull { it.kind == CreationJobKind.STORY_PLAN }
                    ?: stableWorkspace.latestStoryPlanJob?.takeIf { job ->
                        job.kind == CreationJobKind.STORY_PLAN && job.status == CreationJobStatus.FAILED && job.failureRetryable
                    }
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
                // A draft mutation counts as applied once the workspace revision reaches the
                // mutation's applied revision. This holds even after a sync failure, because the
                // change evidently landed.
                val appliedOperationId = when (val mutation = previous.draftMutation) {
                    is DraftMutationState.AwaitingWorkspace ->
                        mutation.clientOperationId.takeIf { revision >= mutation.appliedRevision }
                    is DraftMutationState.SyncFailed ->
                        mutation.clientOperationId.takeIf { revision >= mutation.appliedRevision }
                    else -> null
                }
                previous.copy(
                workspace = stableWorkspace,
                stableDraftRevision = revision,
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
                        it.id == jobId && !it.status.isTerminalStoryPlanStatus()
                    }
                }.toSet(),
                sceneExecutionFailures = stableWorkspace.activeJobs.mapNotNull { job ->
                    job.sceneExecutions
                        .filter { it.status == SceneExecutionStatus.FAILED }
                        .mapTo(mutableSetOf()) { it.sceneId }
                        .takeIf { it.isNotEmpty() }
                        ?.let { job.id to it }
                }.toMap(),
                draftMutation = if (appliedOperationId == null) {
                    previous.draftMutation
                } else {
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
        // This runs after the state update, so an accepted workspace matches the stored revision
        // and passes the staleness check there.
        reconcilePlanningWorkspace(workspace)
        // Clear planning rejections once no planning message is left unsettled.
        mutableState.update { state ->
            val planningRejection = (state.messageSubmission as? MessageSubmissionState.Failed)
                ?.reason as? CreationFailure.Rejected
            // These two rejections only describe a planning run still in flight. They are cleared
            // once no planning message is unsettled.
            if (planningRejection?.code in setOf("planning_in_progress", "provider_submission_unknown") &&
                !state.hasUnsettledPlanningMessage()
            ) {
                state.copy(messageSubmission = MessageSubmissionState.Idle)
            } else {
                state
            }
        }
    }

    private fun reconcilePlanningWorkspace(workspace: ProjectWorkspace) {
        if (workspace.workspaceRevision < (mutableState.value.workspace?.workspaceRevision ?: 0L)) return
        // The locally pending operation takes precedence over the one restored into the
        // interaction.
        val activeOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        // With no operation to follow, only the initial planning job of a new project can be
        // settled.
        if (activeOperationId == null) {
            reconcileInitialPlanning(workspace)
            return
        }
        // No job for this operation yet: wait for a later workspace.
        val job = workspace.storyPlanJob(activeOperationId, null) ?: return
        trackedPlanningJobs[activeOperationId] = job.id
        settlePlanningJob(activeOperationId, job, workspace)
    }

    private fun reconcileInitialPlanning(workspace: ProjectWorkspace) {
        val placeholderPlan = workspace.draft?.isInitialPlanningPlaceholder() == true
        val activeJobId = initialPlanningJobId
        // An already tracked job is looked up by id. Otherwise the latest story plan job is
        // adopted only while the draft is still the initial placeholder.
        val job = activeJobId?.let { workspace.storyPlanJob(it) } ?: run {
            if (placeholderPlan) {
                workspace.latestStoryPlanJob?.takeIf { activeJobId == null && placeholderPlan }
                    ?.takeIf { it.kind == CreationJobKind.STORY_PLAN }
            } else null
        } ?: return
        initialPlanningJobId = job.id
        settleInitialPlanningJob(job, workspace)
    }

    private fun settleInitialPlanningJob(job: CreationJob, workspace: ProjectWorkspace) {
        val placeholderPlan = workspace.draft?.isInitialPlanningPlaceholder() ?: false
        when (job.status) {
            CreationJobStatus.SUCCEEDED -> {
                // Success settles only once the draft has left the placeholder and holds content.
                // Until then the job stays tracked and a later workspace completes it.
                if (!placeholderPlan && workspace.draft?.hasUserOrPlannedContent() == true) {
                    completePlanning(workspace.currentDraftRevision())
                    initialPlanningJobId = null
                }
            }
            CreationJobStatus.FAILED -> {
                // A retryable failure keeps the job tracked so a retry can still succeed.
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

}
