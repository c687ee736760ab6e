package me.quanebex.colorprism2.feature.chat

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState

class ChatViewModel(
    private val repository: CreationRepository,
    private val generationRecoveryRepository: GenerationRecoveryRepository? = repository as? GenerationRecoveryRepository,
) {
    private val mutableState = MutableStateFlow(
        ChatUiState(projectId = null, messages = emptyList()),
    )
    val state: StateFlow<ChatUiState> = mutableState
    private val generationTrackingMutex = Mutex()
    private val generationTrackingActive = AtomicBoolean(false)

    // Follows the latest generation submission until it settles; only one tracker runs at a time.
    suspend fun trackLatestGenerationUntilSettled() {
        val jobRepository = generationRecoveryRepository ?: return
        // A second caller returns at once instead of queueing on the mutex, and the flag is
        // cleared only in the finally block.
        if (!generationTrackingActive.compareAndSet(false, true)) return
        try {
            generationTrackingMutex.withLock {
                if (mutableState.value.generation is GenerationUiState.Ready) return@withLock
                val operationId = mutableState.value.generation.pendingGenerationOperationId()
                val operationState = repository.observeLatestGenerationSubmission(mutableState.value.projectId)
                    .firstOrNull { operationState ->
                        operationState is GenerationSubmissionOperationState.Submitted ||
                            operationState is GenerationSubmissionOperationState.Failed &&
                            (operationId == null || operationState.operationId == operationId)
                    }
                when (operationState) {
                    is GenerationSubmissionOperationState.Submitted ->
                        pollGenerationJob(jobRepository, operationState.jobId, operationState.projectId)
                    is GenerationSubmissionOperationState.Failed ->
                        operationState.jobId
                            ?.let { pollGenerationJob(jobRepository, it, mutableState.value.projectId, operationState.reason) }
                            ?: mutableState.update {
                                it.copy(generation = GenerationUiState.Failed(operationState.reason))
                            }
                    is GenerationSubmissionOperationState.Pending,
                    null -> Unit
                }
            }
        } finally {
            // Cleared even on exception or cancellation; otherwise every later call would return
            // early.
            generationTrackingActive.set(false)
        }
    }
}
