package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId

class ChatViewModel(
    private val repository: CreationRepository,
    private val generationPollDelay: suspend () -> Unit,
) {
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    private val cancellationCommands = mutableMapOf<JobId, CreationCommandId>()

    // Polls the job until it fails, is cancelled, or its resulting version shows up in the workspace.
    private suspend fun pollGenerationJob(
        jobRepository: GenerationRecoveryRepository,
        jobId: JobId,
        expectedProjectId: ProjectId,
        fallbackFailure: CreationFailure? = null,
    ) {
        var attempt = 0L

        while (true) {
            // Saturates at Long.MAX_VALUE so the counter never overflows on an unbounded poll
            // loop. The first poll reports attempt 1.
            if (attempt < Long.MAX_VALUE) {
                attempt += 1
            }
            // Submitting, Queued, WaitingForSubmission and Polling are left untouched. Any other
            // state, such as Idle or Failed, shows Recovering with this attempt number.
            mutableState.update {
                if (
                    it.generation is GenerationUiState.Submitting ||
                    it.generation is GenerationUiState.Queued ||
                    it.generation is GenerationUiState.WaitingForSubmission ||
                    it.generation is GenerationUiState.Polling
                ) {
                    it
                } else {
                    it.copy(generation = GenerationUiState.Recovering(jobId, attempt))
                }
            }
            when (val result = jobRepository.getJob(jobId)) {
                is CreationResult.Success -> {
                    val job = result.value
                    // A job whose id, project or kind does not match is treated as a failure, and
                    // the user is offered a refresh.
                    if (job.id != jobId || job.projectId != expectedProjectId || job.kind != CreationJobKind.STORY_VIDEO) {
                        failGeneration(jobId, CreationFailure.Rejected("generation_job_mismatch", null, "refresh"))
                        return
                    }
                    when (job.status) {
                        CreationJobStatus.SUCCEEDED -> {
                            when (val refreshed = repository.refresh(expectedProjectId)) {
                                is CreationResult.Success -> {
                                    val workspace = refreshed.value
                                    onWorkspace(workspace)
                                    val version =
                                        workspace.versions.firstOrNull { candidate ->
                                            candidate.projectId == expectedProjectId &&
                                                candidate.sourceJobId == jobId
                                        }
                                    // A SUCCEEDED job whose version is not yet in the refreshed
                                    // workspace keeps polling rather than failing.
                                    if (version != null) {
                                        mutableState.update {
                                            it.copy(generation = GenerationUiState.Ready(jobId, version.id))
                                        }
                                        return
                                    }
                                }
                                is CreationResult.Failure -> {
                                    val reason = refreshed.reason
                                    // An Offline refresh loops back and re-reads the job instead
                                    // of failing the generation.
                                    if (reason != CreationFailure.Offline) {
                                        failGeneration(jobId, reason)
                                        return
                                    }
                                }
                            }
                        }

                        CreationJobStatus.FAILED -> {
                            failGeneration(jobId, CreationFailure.Rejected(generationFailureCode(job), null, "retry"))
                            return
                        }
                        CreationJobStatus.CANCELED -> {
                            failGeneration(jobId, CreationFailure.Rejected("generation_canceled", null, "retry"))
                            return
                        }
                        CreationJobStatus.UNKNOWN -> {
                            failGeneration(jobId, CreationFailure.Rejected("unknown_job_state", null, "refresh"))
                            return
                        }

                        // Non-terminal statuses store the latest job snapshot so the UI tracks its
                        // progress.
                        CreationJobStatus.QUEUED,
                        CreationJobStatus.RUNNING,
                        CreationJobStatus.CANCEL_REQUESTED,
                        CreationJobStatus.RECONCILING,
                        -> mutableState.update {
                            it.copy(generation = GenerationUiState.Polling(jobId, attempt, job))
                        }
                    }
                }
                is CreationResult.Failure -> {
                    val reason = result.reason
                    // A fallback failure wins over any getJob failure, including Offline, so
                    // polling stops on the first failed read when one is given.
                    if (fallbackFailure != null) {
                        failGeneration(jobId, fallbackFailure)
                        return
                    }
                    // An Offline read is retried after the delay. Any other failure ends polling.
                    if (reason != CreationFailure.Offline) {
                        failGeneration(jobId, reason)
                        return
                    }
                }
            }
            // There is no attempt cap. The loop ends only through a return above or when the
            // calling coroutine stops.
            generationPollDelay()
        }
    }

    private fun failGeneration(
        jobId: JobId,
        reason: CreationFailure,
    ) {
        mutableState.update { it.copy(generation = GenerationUiState.Failed(reason, jobId)) }
    }

    fun dismissGeneration() {
        mutableState.update {
            // Only a pending confirmation can be dismissed. Other generation states are kept.
            if (it.generation is GenerationUiState.AwaitingConfirmation) {
                it.copy(generation = GenerationUiState.Idle)
            } else {
                it
            }
        }
    }

    suspend fun cancelJob(jobId: JobId) {
        if (!mutableState.value.cancelingJobIds.added(jobId)) return
        // Starting a cancel clears any earlier failure.
        mutableState.update {
            it.copy(cancelingJobIds = it.cancelingJobIds + jobId, failure = null)
        }
        when (val result = repository.submit(CreationAction.CancelJob(jobId))) {
            is CreationResult.Success -> {
                val ack = result.value
                // A repeated cancel for the same job replaces the stored command id.
                cancellationCommands[jobId] = ack.commandId
                // Keep the job marked as canceling while it is still running.
                val storyPlanStillActive =
                    mutableState.value.workspace
                        ?.let { workspace ->
                            (workspace.activeJobs + listOfNotNull(workspace.latestStoryPlanJob))
                                .any { it.id == jobId && !it.status.isTerminalStoryPlanStatus() }
                        } == true
                // A missing workspace counts as not active. The canceling mark stays only while
                // the job is still listed and non-terminal.
                if (!storyPlanStillActive) {
                    mutableState.update {
                        it.copy(cancelingJobIds = it.cancelingJobIds - jobId)
                    }
                }
            }
            is CreationResult.Failure -> {
                // On failure the canceling mark is dropped so the user can try again, and the
                // reason is surfaced.
                val reason = result.reason
                mutableState.update {
                    it.copy(cancelingJobIds = it.cancelingJobIds - jobId, failure = reason)
                }
            }
        }
    }

}
