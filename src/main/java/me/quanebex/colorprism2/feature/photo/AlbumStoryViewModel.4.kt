package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectOrigin

class AlbumStoryViewModel(
    private val creations: CreationRepository
) {
    private val commandScope: CoroutineScope
    private val state: StateFlow<AlbumStoryUiState>

    private suspend fun submitProjectCreation(generation: Long, checkpoint: AlbumStoryPlanningCheckpoint) {
        val result = creations.submit(
            CreationAction.CreateProject(
                title = checkpoint.projectTitle,
                origin = ProjectOrigin.ALBUM_SELECTION,
                sessionId = checkpoint.creationSessionId,
                operationId = checkpoint.projectOperationId,
                expectedSessionVersion = checkpoint.expectedCreationSessionVersion
            )
        )
        when (result) {
            is CreationResult.Success -> observeCreatedProject(
                generation = generation,
                checkpoint = checkpoint
            )

            is CreationResult.Failure -> failIfCurrent(generation, result.reason)
        }
    }

    private fun observeCreatedProject(
        generation: Long,
        checkpoint: AlbumStoryPlanningCheckpoint
    ) {
        // Runs in commandScope, so submitProjectCreation returns once the submit succeeds and does
        // not wait for the project to be created.
        commandScope.launch {
            // Wait for the first state that is no longer pending.
            val terminal = creations
                .observeProjectCreation(checkpoint.projectOperationId)
                .firstOrNull { it !is ProjectCreationOperationState.Pending }
                ?: return@launch
            // Observation suspends, so a newer run may have replaced this one by now; a stale
            // result is dropped here instead of changing the current state.
            if (!isCurrent(generation)) return@launch
            when (terminal) {
                is ProjectCreationOperationState.Failed -> {
                    failIfCurrent(generation, terminal.reason)
                }

                is ProjectCreationOperationState.Created -> {
                    val recovery = checkpoint.copy(
                        projectId = terminal.projectId,
                        stage = AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                        planOperationId = initialPlanOperationId(checkpoint.projectOperationId)
                    )
                    // The checkpoint moves to READY_TO_SUBMIT_PLAN with the new project id before
                    // planning starts, so a resume goes on to planning and does not create the
                    // project again.
                    if (savePlanningRecoveryIfCurrent(generation, recovery)) {
                        submitInitialPlanning(generation, recovery)
                    }
                }

                is ProjectCreationOperationState.Pending -> Unit
            }
        }
    }

    private suspend fun resumePlanningCheckpoint(
        generation: Long,
        checkpoint: AlbumStoryPlanningCheckpoint
    ) {
        // Each stage picks up where a saved checkpoint stopped.
        when (checkpoint.stage) {
            AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT -> {
                submitProjectCreation(generation, checkpoint)
            }

            AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN -> {
                submitInitialPlanning(generation, checkpoint)
            }

            AlbumStoryPlanningCheckpointStage.AWAITING_PLAN -> {
                awaitInitialPlanning(generation, checkpoint)
            }

            AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY -> {
                // A user retry clears the failure and restarts at plan submission, keeping the
                // project already stored in the checkpoint.
                val recovery = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                    terminalFailureKind = null
                )
                if (savePlanningRecoveryIfCurrent(generation, recovery)) {
                    submitInitialPlanning(generation, recovery)
                }
            }
        }
    }
}
