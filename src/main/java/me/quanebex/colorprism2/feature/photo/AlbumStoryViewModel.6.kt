package me.quanebex.colorprism2.feature.photo

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.LocalCommandStatus

class AlbumStoryViewModel(
    private val creations: CreationRepository,
    private val initialPlanningRefreshIntervalMillis: Long = 30_000,
) {
    private val mutableState = MutableStateFlow(AlbumStoryUiState())
    val state: StateFlow<AlbumStoryUiState> = mutableState.asStateFlow()
    private val operationLock = Any()
    private val operationGeneration = AtomicLong(0)
    private val locallyLeft = AtomicBoolean(false)
    private var context: AlbumCreationContext? = null
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null

    /**
     * Polls the pending planning command and the project until the initial story plan
     * is ready, fails, or this operation is no longer the current one.
     */
    private suspend fun awaitInitialPlanning(
        generation: Long,
        recovery: AlbumStoryPlanningCheckpoint,
    ) {
        val receipt = requireNotNull(recovery.planningReceipt)
        val projectId = requireNotNull(recovery.projectId)
        // leave() bumps the generation, which ends this loop at its next check. Every exit path
        // writes state only while this generation is still current.
        while (isCurrent(generation)) {
            // This takes one snapshot of the pending queue. A command that is missing from it
            // falls through to the project refresh.
            val command = creations.observePendingCommands().first()
                .firstOrNull { it.id == receipt.commandId }
            when (command?.status) {
                LocalCommandStatus.FAILED,
                LocalCommandStatus.REJECTED -> {
                    val reason = CreationFailure.Rejected(
                        command.lastFailureCode ?: "initial_planning_failed",
                        null,
                        "retry",
                    )
                    val failedRecovery = recovery.copy(
                        stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                        projectSettlement = initialPlanAfterCommand(
                            operationId = recovery.projectOperationId,
                            commandId = command.id,
                        ),
                        planningReceipt = null,
                        lastFailure = reason,
                    )
                    if (!savePlanningRecoveryIfCurrent(generation, failedRecovery)) return
                    failIfCurrent(generation, reason)
                    return
                }

                LocalCommandStatus.AUTHENTICATION_REQUIRED -> {
                    // The checkpoint is kept unchanged, receipt included, so polling can resume
                    // after sign-in.
                    rememberPlanningRecoveryIfCurrent(generation, recovery)
                    failIfCurrent(generation, CreationFailure.AuthenticationRequired)
                    return
                }

                else -> Unit
            }
            when (val refresh = creations.refresh(projectId)) {
                is CreationResult.Success -> {
                    // The job that was already latest when this checkpoint was taken is ignored,
                    // so an older failed or canceled plan is never read as the outcome of this
                    // request.
                    val observedJob = refresh.value.latestStoryPlanJob?.takeUnless {
                        it.id == recovery.baselineLatestJobId
                    }
                    if (observedJob?.status == CreationJobStatus.FAILED ||
                        observedJob?.status == CreationJobStatus.CANCELED
                    ) {
                        val failure = CreationFailure.Rejected(
                            if (observedJob.status == CreationJobStatus.CANCELED) {
                                "story_plan_canceled"
                            } else {
                                observedJob.failureCode ?: "story_plan_failed"
                            },
                            null,
                            "retry",
                        )
                        val failedRecovery = recovery.copy(
                            stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                            projectSettlement = initialPlanAfterJob(
                                operationId = recovery.projectOperationId,
                                jobId = observedJob.id,
                            ),
                            planningReceipt = null,
                            observedJobId = observedJob.id,
                            lastFailure = failure,
                        )
                        if (!savePlanningRecoveryIfCurrent(generation, failedRecovery)) return
                        failIfCurrent(generation, failure)
                        return
                    }
                    val currentDraft = refresh.value.draft
                    // A plan counts as ready only when the draft is past revision 1 and has
                    // scenes. Any other draft keeps the loop polling.
                    if (currentDraft != null && currentDraft.revision > 1 && currentDraft.scenes.isNotEmpty()) {
                        if (!clearPlanningRecoveryIfCurrent(generation)) return
                        mutableState.update {
                            // Currency is checked again inside the update, so a leave() that lands
                            // after the recovery was cleared keeps its CANCELED state.
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.PROJECT_QUEUED,
                                    failure = null,
                                    projectId = projectId,
                                )
                            } else {
                                it
                            }
                        }
                        return
                    }
                }

                is CreationResult.Failure -> if (refresh.reason != CreationFailure.Offline) {
                    rememberPlanningRecoveryIfCurrent(generation, recovery)
                    failIfCurrent(generation, refresh.reason)
                    return
                }
            }
            // With the default, the project is polled every 30,000 ms until an outcome or a
            // generation change.
            delay(initialPlanningRefreshIntervalMillis)
        }
    }

    fun leave() {
        synchronized(operationLock) {
            // Only the first call bumps the generation and resets state, so repeated calls are
            // harmless.
            if (!locallyLeft.getAndSet(true)) {
                operationGeneration.incrementAndGet()
                context = null
                planningRecovery = null
                mutableState.value = AlbumStoryUiState(phase = AlbumStoryPhase.CANCELED)
            }
        }
    }

}
