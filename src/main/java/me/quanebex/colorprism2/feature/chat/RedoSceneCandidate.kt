/*
 * Requests a generation quote against the draft's revision, starts a scene candidate redo through
 * the state holder with that same expected revision, then polls the recovery repository until the
 * job reaches a terminal state. Outcomes go back to the same state holder: success restores the
 * scene's clip candidate, while failures and cancellations are reported through onRedoFailed.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.UUID

import kotlinx.coroutines.delay

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneCandidateKind

/**
 * Returns without notifying the state holder if the quote fails, cannot be confirmed, or redo
 * yields no job id; only once a job id exists does any outcome reach the holder.
 */
suspend fun redoSceneCandidate(
    repository: CreationRepository,
    projectId: String,
    draft: DraftRevision,
    candidateStateHolder: SceneCandidateStateHolder,
    scene: DraftScene,
    generationRecoveryRepository: GenerationRecoveryRepository,
) {
    val quote = repository.requestGenerationQuote(
        projectId = ProjectId(projectId),
        expectedRevision = draft.revision,
    )
    if (quote !is CreationResult.Success) return
    if (!quote.value.canConfirm) return
    // The client operation id embeds a fresh random UUID on each call, so separate redo attempts
    // get distinct ids.
    val jobId = candidateStateHolder.redo(
        sceneId = scene.id.value,
        quoteId = quote.value.id,
        expectedRevision = draft.revision,
        clientOperationId = "candidate-redo-${UUID.randomUUID()}",
    ) ?: return
    // Poll the job every two seconds; offline errors keep polling.
    while (true) {
        // The wait comes before the first status read, so the first check happens two seconds
        // after the redo starts.
        delay(2000L)
        when (val job = generationRecoveryRepository.getJob(jobId)) {
            is CreationResult.Failure ->
                if (job.reason == CreationFailure.Offline) continue
                else {
                    candidateStateHolder.onRedoFailed(scene.id.value, job.reason)
                    return
                }

            is CreationResult.Success -> when (job.value.status) {
                // Non-terminal states, including a requested cancel, keep the loop going.
                CreationJobStatus.QUEUED,
                CreationJobStatus.RUNNING,
                CreationJobStatus.RECONCILING,
                CreationJobStatus.CANCEL_REQUESTED,
                -> continue

                CreationJobStatus.SUCCEEDED -> {
                    candidateStateHolder.restore(scene.id, SceneCandidateKind.CLIP)
                    return
                }

                CreationJobStatus.FAILED,
                CreationJobStatus.CANCELED,
                CreationJobStatus.UNKNOWN,
                -> {
                    // A server failure code takes priority; without one, CANCELED maps to
                    // candidate_redo_canceled and FAILED or UNKNOWN to candidate_redo_failed.
                    val code = job.value.failureCode
                        ?: when (job.value.status) {
                            CreationJobStatus.CANCELED -> "candidate_redo_canceled"
                            else -> "candidate_redo_failed"
                        }
                    candidateStateHolder.onRedoFailed(
                        sceneId = scene.id.value,
                        reason = CreationFailure.Rejected(
                            code = code,
                            requestId = null,
                            userAction = "retry_scene_candidate",
                        ),
                    )
                    return
                }
            }
        }
    }
}
