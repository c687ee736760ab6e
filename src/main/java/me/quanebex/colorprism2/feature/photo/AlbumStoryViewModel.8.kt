package me.quanebex.colorprism2.feature.photo

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository

/** One current generation prevents cancellation races and stale progress updates. */
class AlbumStoryViewModel(
    private val selectionId: String,
    uploads: AlbumUploadRepository,
    workflow: CreationSessionWorkflowRepository,
    creations: CreationRepository,
    commandScope: CoroutineScope,
    private val planningCheckpointStore: AlbumStoryPlanningCheckpointStore,
    private val capabilityRepository: CapabilityRepository? = null,
    initialPlanningRefreshIntervalMillis: Long,
    planningGate: SelectionPlanningGate,
    resumeIdeaId: String,
) {
    private val mutableState = MutableStateFlow(AlbumStoryUiState())
    val state: StateFlow<AlbumStoryUiState> = mutableState
    private val operationLock = Any()
    private val operationGeneration = AtomicLong()
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null

    /**
     * Generation is checked before and after the suspending store call, since a newer operation
     * may start while it runs. Returns true only if the checkpoint was cleared and this generation
     * is still current; a store failure is reported only to the current generation.
     */
    private suspend fun clearPlanningRecoveryIfCurrent(generation: Long): Boolean {
        if (!isCurrent(generation)) return false
        return when (val cleared = planningCheckpointStore.clear(selectionId)) {
            is CreationResult.Success -> {
                // The lock keeps a stale generation from wiping a checkpoint that a newer
                // operation has already set.
                synchronized(operationLock) {
                    if (operationGeneration.get() == generation) {
                        planningRecovery = null
                    }
                }
                isCurrent(generation)
            }

            is CreationResult.Failure -> {
                failIfCurrent(generation, cleared.reason)
                false
            }
        }
    }

    private fun isCurrent(generation: Long): Boolean =
        operationGeneration.get() == generation

    private inline fun updateIfCurrent(
        generation: Long,
        transform: (AlbumStoryUiState) -> AlbumStoryUiState,
    ) {
        // The check runs inside update, so every retry of the update re-checks the generation and
        // a stale one never overwrites newer state.
        mutableState.update { current ->
            if (!isCurrent(generation)) current else transform(current)
        }
    }

    private fun failIfCurrent(generation: Long, failure: CreationFailure) {
        updateIfCurrent(generation) {
            // Message and retryable are cleared so details from an earlier job failure do not show
            // with this failure.
            it.copy(phase = AlbumStoryPhase.ERROR, failure = failure, message = null, retryable = null)
        }
    }

    private fun failJobIfCurrent(
        generation: Long,
        code: String?,
        message: String?,
        userAction: String?,
        retryable: Boolean,
    ) {
        updateIfCurrent(generation) {
            // A job without a code is reported as "job_failed".
            it.copy(
                phase = AlbumStoryPhase.ERROR,
                failure =
                    CreationFailure.Rejected(
                        code ?: "job_failed",
                        null,
                        userAction,
                    ),
                message = message,
                retryable = retryable,
            )
        }
    }

    private suspend fun ensureCapability(generation: Long): Boolean {
        // Without a capability repository the gate check is skipped and the operation may proceed.
        val repository = capabilityRepository ?: return true
        val result = repository.fetch()
        // A result that arrives after a newer generation started is dropped.
        if (!isCurrent(generation)) return false
        val gate =
            when (result) {
                is CreationResult.Success -> result.value.toPhotoCapabilityGate()
                is CreationResult.Failure -> PhotoCapabilityGate.UNAVAILABLE
            }
        if (gate == PhotoCapabilityGate.ALLOWED) {
            updateIfCurrent(generation) { it.copy(capabilityGate = gate) }
            return true
        }
        // A repository failure is reported as is. Otherwise the code comes from the gate, so
        // UNAVAILABLE gives "capability_unavailable".
        val failure =
            (result as? CreationResult.Failure)?.reason
                ?: CreationFailure.Rejected(
                    "capability_${gate.name.lowercase()}",
                    null,
                    gate.message(),
                )
        updateIfCurrent(generation) {
            it.copy(
                phase = AlbumStoryPhase.ERROR,
                capabilityGate = gate,
                failure = failure,
                message = null,
                retryable = null,
            )
        }
        return false
    }

    private fun rethrow(error: Throwable): Nothing = throw error

    private companion object {
        val NON_CANCELABLE_PHASES = setOf(
            AlbumStoryPhase.MATERIALIZING,
            AlbumStoryPhase.IMPORTING,
        )
        val TERMINAL_OR_BUSY_PHASES = setOf(
            AlbumStoryPhase.PLANNING,
            AlbumStoryPhase.RENDERING,
            AlbumStoryPhase.SAVING,
            AlbumStoryPhase.PURGING,
            AlbumStoryPhase.COMPLETED,
        )
    }
}
