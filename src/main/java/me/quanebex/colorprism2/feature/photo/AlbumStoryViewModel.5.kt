package me.quanebex.colorprism2.feature.photo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult

internal class AlbumStoryViewModel(
    private val selectionId: AlbumUploadSelectionId,
    private val uploads: AlbumUploadRepository,
    private val creations: CreationRepository,
    private val planningGate: SelectionPlanningGate?,
) {
    private val mutableState = MutableStateFlow(AlbumStoryUiState())

    private suspend fun ensureAnalysis(requestGeneration: Long, state: AlbumUploadState?): Boolean {
        // Without a gate, no analysis is required.
        val gate = planningGate ?: return true
        // The generation is checked before and after the suspending prepare so that a superseded
        // request never writes state.
        if (!isCurrent(requestGeneration)) return false
        // A null upload state skips prepare and counts as not ready, so the screen waits for
        // analysis instead of failing.
        val result = state?.let { gate.prepare(it) } ?: CreationResult.Success(false)
        if (!isCurrent(requestGeneration)) return false
        val current = when (result) {
            is CreationResult.Success -> result.value && stillSelected(requestGeneration, state)
            is CreationResult.Failure -> {
                failIfCurrent(requestGeneration, result.reason)
                return false
            }
        }
        if (!current) {
            // The generation is checked again inside update, so a stale request cannot overwrite a
            // newer request's phase.
            mutableState.update { current ->
                if (!isCurrent(requestGeneration)) {
                    current
                } else {
                    current.copy(phase = AlbumStoryPhase.WAITING_FOR_ANALYSIS, failure = null)
                }
            }
        }
        return current
    }

    private suspend fun stillSelected(
        requestGeneration: Long,
        expected: AlbumUploadState?,
    ): Boolean {
        coroutineContext.ensureActive()
        val gate = planningGate
        // The selection stays valid only if the latest upload state still equals the snapshot and
        // the gate still accepts it.
        val current = isCurrent(requestGeneration) &&
            expected != null &&
            uploads.observe(selectionId).first() == expected &&
            (gate == null || gate.isCurrent(expected))
        if (!current) {
            mutableState.update { state ->
                if (!isCurrent(requestGeneration)) state else state.copy(phase = AlbumStoryPhase.WAITING_FOR_ANALYSIS)
            }
        }
        return current
    }

    private suspend fun submitInitialPlanning(
        requestGeneration: Long,
        checkpoint: AlbumStoryPlanningCheckpoint,
    ) {
        val uploadState = uploads.observe(selectionId).first()
        // With a gate, the checkpoint must belong to the current upload session; otherwise
        // planning waits.
        if (planningGate != null && uploadState?.sessionId != checkpoint.creationSessionId) {
            mutableState.update { state ->
                if (!isCurrent(requestGeneration)) state else state.copy(phase = AlbumStoryPhase.WAITING_FOR_ANALYSIS)
            }
            return
        }
        if (!ensureAnalysis(requestGeneration, uploadState)) return
        val result = creations.submit(
            CreationAction.StartInitialPlanning(
                projectId = requireNotNull(checkpoint.projectId),
                revision = 1,
                operationId = requireNotNull(checkpoint.planningOperationId),
                targetSceneCount = checkpoint.targetSceneCount,
            ),
        )
        when (result) {
            is CreationResult.Failure -> {
                val failed = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                    planningReceipt = null,
                    planningFailureReason = result.reason,
                )
                // The failure is shown only if the retry checkpoint was saved while this request
                // was current.
                if (savePlanningRecoveryIfCurrent(requestGeneration, failed)) {
                    failIfCurrent(requestGeneration, result.reason)
                }
            }
            is CreationResult.Success -> {
                val ready = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.AWAITING_PLAN,
                    planningReceipt = result.value,
                )
                // Waiting starts only after the ready checkpoint was saved for this generation.
                if (savePlanningRecoveryIfCurrent(requestGeneration, ready)) {
                    awaitInitialPlanning(requestGeneration, ready)
                }
            }
        }
    }
}
