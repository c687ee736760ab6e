package me.quanebex.colorprism2.feature.photo

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.UnderstandingRun

/**
 * Owns the photo-selection-to-story flow.
 */
class AlbumStoryViewModel(
    private val selectionId: String,
    private val uploads: AlbumUploadRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val planningCheckpointStore: AlbumStoryPlanningCheckpointStore,
) {
    companion object {
        private val TERMINAL_OR_BUSY_PHASES =
            setOf(
                AlbumStoryPhase.FINALIZING,
                AlbumStoryPhase.FINALIZED,
                AlbumStoryPhase.CANCELING,
                AlbumStoryPhase.CANCELED,
            )
        private val NON_CANCELABLE_PHASES = setOf(AlbumStoryPhase.CANCELING, AlbumStoryPhase.CANCELED)
    }

    private val mutableState = MutableStateFlow(AlbumStoryUiState())
    val state: StateFlow<AlbumStoryUiState> = mutableState.asStateFlow()
    private var context: AlbumCreationContext? = null
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null
    private var pendingIdeas: Triple<AlbumCreationContext, String, JobId>? = null
    private var pendingUnderstanding: Pair<AlbumCreationContext, JobId>? = null
    private val operationLock = Any()
    private val operationGeneration = AtomicLong(0)
    private val cancellationInFlight = AtomicBoolean(false)
    private val locallyLeft = AtomicBoolean(false)

    suspend fun cancel() {
        // Only one cancel runs at a time. A second call while one is in flight returns at once,
        // and the finally block reopens the gate.
        if (!cancellationInFlight.compareAndSet(false, true)) return
        try {
            // Returns null when already CANCELING or CANCELED, so a repeated cancel does nothing.
            val (generation, sessionId) = beginCancellation() ?: return
            // Without a known session, fall back to the one recorded by the upload.
            val resolvedSessionId = sessionId
                ?: uploads.observe(selectionId).first()?.sessionId?.takeIf(String::isNotBlank)
            when (
                val result = resolvedSessionId?.let { workflow.cancelSession(it) }
                    ?: CreationResult.Success(Unit)
            ) {
                is CreationResult.Success -> {
                    // The session call suspends, so a newer generation may have started meanwhile;
                    // then this cancel leaves state and checkpoint alone.
                    if (isCurrent(generation)) {
                        // The checkpoint is cleared only after the session cancel succeeded, so a
                        // failed cancel keeps it for recovery.
                        when (val cleared = planningCheckpointStore.clear(selectionId)) {
                            is CreationResult.Success ->
                                mutableState.update {
                                    // Checked again inside update because the generation can
                                    // change between the outer check and this write.
                                    if (isCurrent(generation)) {
                                        it.copy(
                                            phase = AlbumStoryPhase.CANCELED,
                                            error = null,
                                        )
                                    } else {
                                        it
                                    }
                                }
                            is CreationResult.Failure -> failIfCurrent(generation, cleared.reason)
                        }
                    }
                }
                is CreationResult.Failure -> mutableState.update {
                    if (isCurrent(generation)) {
                        it.copy(
                            phase = AlbumStoryPhase.ERROR,
                            error = result.reason,
                            operationLabel = null,
                            retryable = false,
                        )
                    } else {
                        it
                    }
                }
            }
        } finally {
            cancellationInFlight.set(false)
        }
    }

    /**
     * All four must match. Asset ids are compared as ordered lists, so the same photos in another
     * order do not match.
     */
    private fun UnderstandingRun.matches(
        expected: AlbumCreationContext,
    ): Boolean = creationSessionId == expected.sessionId &&
        sessionVersion == expected.sessionVersion &&
        orderedAssetIds == expected.orderedAssetIds &&
        consentGrantId == expected.consentGrantId

    private fun AlbumStoryUiState.selectedIdea(): Idea? {
        val id = selectedIdeaId ?: return null
        return ideas.firstOrNull { it.id == id }
    }

    /**
     * Each non-skippable question needs a non-blank answer; an idea with no questions is always
     * complete.
     */
    private fun Map<String, String>.completeFor(idea: Idea): Boolean =
        idea.questionSet.all { question -> question.skippable || !this[question.id].isNullOrBlank() }

    /**
     * Does not advance the generation. Callers keep the returned value and compare it later to see
     * if a cancel superseded them. Null blocks new work while finalizing, finalized, canceling or
     * canceled.
     */
    private fun beginOperation(): Long? = synchronized(operationLock) {
        if (mutableState.value.phase in TERMINAL_OR_BUSY_PHASES) {
            null
        } else {
            operationGeneration.get()
        }
    }

    private fun beginCancellation(): Pair<Long, String?>? = synchronized(operationLock) {
        if (mutableState.value.phase in NON_CANCELABLE_PHASES) return@synchronized null
        val sessionId = context?.sessionId
        context = null
        planningRecovery = null
        // Advancing the generation makes every in-flight operation's later isCurrent check fail,
        // so its results are dropped.
        val generation = operationGeneration.incrementAndGet()
        mutableState.update {
            it.copy(
                phase = AlbumStoryPhase.CANCELING,
                ideas = emptyList(),
                selectedIdeaId = null,
                answersByIdeaId = emptyMap(),
                error = null,
                operationLabel = null,
                retryable = null,
                pendingFeedback = null,
            )
        }
        generation to sessionId
    }

    private fun contextIfCurrent(generation: Long): AlbumCreationContext? = synchronized(operationLock) {
        context.takeIf { operationGeneration.get() == generation }
    }

    private fun setContextIfCurrent(generation: Long, next: AlbumCreationContext): Boolean = synchronized(operationLock) {
        if (operationGeneration.get() != generation) {
            false
        } else {
            // Pending understanding and ideas belong to the old context, so a different context
            // discards them.
            if (context != next) {
                pendingUnderstanding = null
                pendingIdeas = null
            }
            context = next
            true
        }
    }

    private fun clearContextIfCurrent(generation: Long) {
        synchronized(operationLock) {
            if (operationGeneration.get() == generation) {
                context = null
                planningRecovery = null
            }
        }
    }

    private fun planningRecoveryFor(ideaId: IdeaId): AlbumStoryPlanningCheckpoint? = synchronized(operationLock) {
        // A checkpoint for another idea is ignored.
        planningRecovery?.takeIf { it.ideaId == ideaId }
    }

    private fun rememberPlanningRecoveryIfCurrent(
        generation: Long,
        recovery: AlbumStoryPlanningCheckpoint,
    ) {
        synchronized(operationLock) {
            if (operationGeneration.get() == generation) {
                planningRecovery = recovery
            }
        }
    }

    private suspend fun savePlanningRecoveryIfCurrent(
        generation: Long,
        recovery: AlbumStoryPlanningCheckpoint,
    ): Boolean {
        if (!isCurrent(generation)) return false
        return when (val result = planningCheckpointStore.save(recovery)) {
            is CreationResult.Success -> {
                // The save suspends. The checkpoint is kept in memory only if this generation is
                // still current once it is stored.
                if (isCurrent(generation)) {
                    rememberPlanningRecoveryIfCurrent(generation, recovery)
                    true
                } else {
                    // A checkpoint saved for a superseded operation is removed from the store,
                    // unless the flow was left locally.
                    if (!locallyLeft.get()) planningCheckpointStore.clear(selectionId)
                    false
                }
            }
            is CreationResult.Failure -> {
                failIfCurrent(generation, result.reason)
                false
            }
        }
    }
}
