package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace

class ChatViewModel(
    projectId: ProjectId,
    private val repository: CreationRepository,
    private val generationRecoveryRepository: GenerationRecoveryRepository? = null,
) {
    private var initialPlanningJobId: JobId? = null
    private var pendingPlanningOperationId: ClientOperationId? = null

    internal val mutableState = MutableStateFlow(ChatUiState(projectId = projectId))

    private val trackedPlanningJobs = mutableMapOf<ClientOperationId, JobId>()

    // Recovers a story-plan job that is no longer visible in the workspace: it is looked up
    // through the recovery repository and, once terminal and not retryable, the workspace is
    // refreshed and the job settled.
    private suspend fun reconcileDisplacedPlanningJob(workspace: ProjectWorkspace) {
        val state = mutableState.value
        if (workspace.project.id != state.projectId) {
            return
        }
        // A snapshot older than the one already held is ignored; with no workspace yet, any
        // revision of 0 or more passes.
        if (workspace.workspaceRevision < (state.workspace?.workspaceRevision ?: 0L)) {
            return
        }
        val pendingOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        if (pendingOperationId != null) {
            // The job is still visible in this workspace, so it is not displaced and there is
            // nothing to recover.
            if (workspace.storyPlanJob(pendingOperationId, null) != null) {
                return
            }
            // Only operations whose job id was recorded here can be looked up.
            val trackedJobId = trackedPlanningJobs[pendingOperationId] ?: return
            val recovery = generationRecoveryRepository ?: return
            val job = when (val result = recovery.getJob(trackedJobId)) {
                is CreationResult.Success -> result.value
                is CreationResult.Failure -> {
                    mutableState.update { it.copy(operationFailure = result.reason) }
                    return
                }
            }
            // Only a terminal, non-retryable story-plan job of this project is settled; a
            // retryable failure keeps waiting.
            if (job.projectId != workspace.project.id ||
                job.kind != CreationJobKind.STORY_PLAN ||
                !job.status.isTerminalStoryPlanStatus() ||
                job.failureRetryable
            ) {
                return
            }
            when (val refreshed = repository.refresh(workspace.project.id)) {
                is CreationResult.Success -> {
                    val refreshedWorkspace = refreshed.value
                    mutableState.update { it.copy(operationFailure = null) }
                    // The refreshed workspace is applied before settling so that completion reads
                    // its current draft revision.
                    onWorkspace(refreshedWorkspace)
                    settlePlanningJob(pendingOperationId, job, refreshedWorkspace)
                }
                is CreationResult.Failure -> {
                    mutableState.update { it.copy(operationFailure = refreshed.reason) }
                }
            }
            return
        }

        // The initial job is only considered when no planning operation is pending.
        val initialJobId = initialPlanningJobId ?: return
        if (workspace.storyPlanJob(initialJobId) != null) {
            return
        }
        val recovery = generationRecoveryRepository ?: return
        val job = when (val result = recovery.getJob(initialJobId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> {
                mutableState.update { it.copy(operationFailure = result.reason) }
                return
            }
        }
        // Guards against the recovery lookup returning a different job than the one asked for.
        if (job.id != initialJobId) {
            return
        }
        if (job.projectId != workspace.project.id ||
            job.kind != CreationJobKind.STORY_PLAN ||
            !job.status.isTerminalStoryPlanStatus() ||
            job.failureRetryable
        ) {
            return
        }
        // A newer planning request has taken over; leave the initial job alone.
        if (pendingPlanningOperationId != null || mutableState.value.interaction.assistantPending != null) {
            return
        }
        when (val refreshed = repository.refresh(workspace.project.id)) {
            is CreationResult.Success -> {
                val refreshedWorkspace = refreshed.value
                mutableState.update { it.copy(operationFailure = null) }
                onWorkspace(refreshedWorkspace)
                // refresh suspends, so the state may have changed meanwhile: the initial job
                // replaced, a new planning request started, or a newer workspace applied. All are
                // re-checked before settling.
                if (initialPlanningJobId == initialJobId &&
                    pendingPlanningOperationId == null &&
                    mutableState.value.interaction.assistantPending == null &&
                    refreshedWorkspace.workspaceRevision >= (mutableState.value.workspace?.workspaceRevision ?: 0L)
                ) {
                    settleInitialPlanningJob(job, refreshedWorkspace)
                }
            }
            is CreationResult.Failure -> {
                mutableState.update { it.copy(operationFailure = refreshed.reason) }
            }
        }
    }

    private fun settlePlanningJob(operationId: ClientOperationId, job: CreationJob, workspace: ProjectWorkspace) {
        // Falls back to the operation id of the pending assistant turn when none is held directly.
        val pendingOperationId = pendingPlanningOperationId
            ?: mutableState.value.interaction.assistantPending?.clientOperationId
        if (pendingOperationId != operationId) {
            return
        }
        when (job.status) {
            CreationJobStatus.SUCCEEDED -> completePlanning(workspace.currentDraftRevision())
            CreationJobStatus.FAILED -> {
                // Pending state and tracking stay in place; only the shown phase changes.
                if (job.failureRetryable) {
                    updatePendingPlanningPhase("retrying")
                    return
                }
                failPlanning(job.planningFailure())
            }
            CreationJobStatus.CANCELED -> failPlanning(
                CreationFailure.Rejected("story_plan_canceled", null, "retry"),
            )
            else -> return
        }
        // Reached only for terminal outcomes, so later reconciles do not pick this operation up
        // again.
        clearPendingPlanning(operationId)
        trackedPlanningJobs.remove(operationId)
    }
}
