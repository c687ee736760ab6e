package me.quanebex.colorprism2.feature.photo

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId

/**
 * Drives the album story flow for one photo selection.
 */
class AlbumStoryViewModel(
    private val selectionId: String,
    private val uploads: AlbumUploadRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val creations: CreationRepository,
    private val commandScope: CoroutineScope,
    private val planningCheckpointStore: AlbumStoryPlanningCheckpointStore,
    private val capabilityRepository: CapabilityRepository? = null,
    private val initialPlanningRefreshIntervalMillis: Long = DEFAULT_INITIAL_PLANNING_REFRESH_INTERVAL_MILLIS,
    private val planningGate: SelectionPlanningGate? = null,
    private val resumeIdeaId: String? = null,
) {

    private companion object {
        /** Maximum accepted length for one answer. */
        const val MAX_ANSWER_LENGTH = 500
        /** Default for initialPlanningRefreshIntervalMillis. */
        const val DEFAULT_INITIAL_PLANNING_REFRESH_INTERVAL_MILLIS = 2_000L

        val TERMINAL_OR_BUSY_PHASES = setOf(
            AlbumStoryPhase.CONFIRMING,
            AlbumStoryPhase.PROJECT_QUEUED,
            AlbumStoryPhase.CANCELING,
            AlbumStoryPhase.CANCELED,
        )

        /**
         * Unlike TERMINAL_OR_BUSY_PHASES, this set leaves out CONFIRMING, so a confirming story
         * can still be cancelled.
         */
        val NON_CANCELABLE_PHASES = setOf(
            AlbumStoryPhase.PROJECT_QUEUED,
            AlbumStoryPhase.CANCELING,
            AlbumStoryPhase.CANCELED,
        )
    }


    private var context: AlbumCreationContext? = null
    /** The idea step in flight: (context, stepId, answeringJobId). */
    private var pendingIdeas: Triple<AlbumCreationContext, String, JobId>? = null
    private var pendingUnderstanding: Pair<AlbumCreationContext, JobId>? = null
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null
    private var resumeDirectionLoaded = false

    init {
        // Zero is allowed; a negative interval throws IllegalArgumentException at construction.
        require(initialPlanningRefreshIntervalMillis >= 0L)
    }

    private val mutableState = MutableStateFlow(AlbumStoryUiState())

    val state: StateFlow<AlbumStoryUiState> = mutableState.asStateFlow()

    private val operationLock = Any()
    private val operationGeneration = AtomicLong(0L)
    private val cancellationInFlight = AtomicBoolean(false)
    private val locallyLeft = AtomicBoolean(false)
    private val advanceMutex = Mutex()
    private val questions = AlbumIdeaQuestionsFlow(workflow, mutableState)
    /**
     * LinkedHashMap keeps ideas in the order their answers were first stored.
     */
    private val answersByIdea: MutableMap<IdeaId, Map<String, String>> = LinkedHashMap()


    /**
     * Advances the story by one step. With onlyWhileWaiting = true it only advances while
     * the current phase is an automatic wait, so it never pushes a step the user has not
     * answered. Default false (advance regardless) keeps Retry and manual taps working.
     */
    suspend fun advance(onlyWhileWaiting: Boolean = false) {
        // Serializes advance calls, so a background refresh and a manual tap never run advanceOnce
        // at the same time or read the phase halfway through another step.
        advanceMutex.withLock {
            try {
                if (onlyWhileWaiting && !isAutomaticallyWaiting(mutableState.value.phase)) return
                advanceOnce()
            } catch (cancellation: CancellationException) {
                // The rollback reads planningRecovery and writes state under operationLock, so it
                // cannot interleave with other updates that take the same lock.
                synchronized(operationLock) {
                    when (planningRecovery?.stage) {
                        // A cancelled planning step moves a confirming screen back to waiting.
                        AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT,
                        AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                        AlbumStoryPlanningCheckpointStage.AWAITING_PLAN -> mutableState.update { current ->
                            if (current.phase == AlbumStoryPhase.CONFIRMING) {
                                // Only a CONFIRMING screen is moved back; any other phase is left
                                // as it is.
                                current.copy(phase = AlbumStoryPhase.WAITING_FOR_UPLOAD)
                            } else current
                        }
                        // A failed checkpoint waits for the user to retry, and with no checkpoint
                        // nothing was planned, so neither needs a rollback.
                        AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                        null -> {}
                    }
                }
                // Rethrow after the rollback so the caller still sees the cancellation; swallowing
                // it would leave a cancelled coroutine running as if the step had finished.
                throw cancellation
            }
        }
    }

}
