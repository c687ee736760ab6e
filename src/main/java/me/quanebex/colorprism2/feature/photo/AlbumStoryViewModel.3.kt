package me.quanebex.colorprism2.feature.photo

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.IdeaId

class AlbumStoryViewModel(
    private val selectionId: String,
    private val uploads: AlbumUploadRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val planningGate: SelectionPlanningGate? = null,
) {
    private val mutableState = MutableStateFlow(AlbumStoryUiState())
    val state: StateFlow<AlbumStoryUiState> = mutableState

    private val operationLock = Any()
    private val operationGeneration = AtomicLong(0)
    private val answersByIdea = mutableMapOf<IdeaId, Map<String, String>>()

    fun selectIdea(ideaId: IdeaId) {
        synchronized(operationLock) {
            val current = mutableState.value
            if (current.phase in TERMINAL_OR_BUSY_PHASES || current.ideas.none { it.id == ideaId }) return
            // Remember the answers of the previously selected idea so they return on reselection.
            val previous = mutableState.value
            previous.selectedIdeaId
                ?.let { answersByIdea[it] = previous.answers }
            // Bumping the generation makes any operation still holding an older one fail its
            // isCurrent checks, so its results are dropped instead of overwriting this selection.
            operationGeneration.incrementAndGet()
            mutableState.update { state ->
                if (state.phase in TERMINAL_OR_BUSY_PHASES || state.ideas.none { it.id == ideaId }) return@update state
                val idea = state.ideas.first { it.id == ideaId }
                state.copy(
                    phase = if (idea.questionSetReady)
                        AlbumStoryPhase.ANSWERING
                    else AlbumStoryPhase.LOADING_QUESTIONS,
                    selectedIdeaId = ideaId,
                    answers = answersByIdea[ideaId] ?: emptyMap(),
                    failure = null,
                    failureDetail = null,
                    retryHint = null,
                )
            }
        }
    }

    fun answer(questionId: String, value: String) {
        mutableState.update { state ->
            val question = state.selectedIdea()?.questionSet?.find { it.id == questionId }
                ?: return@update state
            val selection = value.trim()
            // The limit applies after trimming. Longer input is ignored, not cut short.
            if (selection.length > 500) return@update state
            // Only offered options are accepted unless the question allows free text.
            if (selection.isNotEmpty() && selection !in question.options && !question.allowCustom) return@update state
            val updated = state.answers.toMutableMap()
            // A blank value clears the answer instead of storing an empty string.
            if (selection.isEmpty()) updated.remove(questionId) else updated[questionId] = selection
            state.copy(
                answers = updated,
                failure = null,
                failureDetail = null,
                retryHint = null,
            )
        }
    }

    fun showIdeaList() {
        synchronized(operationLock) {
            if (mutableState.value.phase in TERMINAL_OR_BUSY_PHASES) return
            operationGeneration.incrementAndGet()
            mutableState.update { state ->
                if (state.phase in TERMINAL_OR_BUSY_PHASES) {
                    state
                } else {
                    state.copy(
                        phase = AlbumStoryPhase.IDEA_LIST,
                        failure = null,
                        failureDetail = null,
                        retryHint = null,
                    )
                }
            }
        }
    }

    suspend fun confirmSelection(targetSceneCount: Int? = null) {
        // A target outside 1 to 20 throws before any state changes. Null sets no target.
        targetSceneCount?.let { require(it in 1..20) }
        val generation = beginOperation() ?: return
        if (!ensureCapability(generation)) return
        val state = mutableState.value
        val context = contextIfCurrent(generation) ?: return
        val idea = state.selectedIdea() ?: return
        // ERROR is accepted so a failed confirmation can be retried with the same answers.
        if (!idea.questionSetReady || state.phase !in setOf(AlbumStoryPhase.ANSWERING, AlbumStoryPhase.ERROR)) return
        if (!state.answers.completeFor(idea)) return
        // With a planning gate, the upload of this session must be analysed before planning starts.
        if (!planningGate?.let {
                val upload = uploads.observe(selectionId).first()
                upload != null &&
                    upload.sessionId == context.sessionId &&
                    ensureAnalysis(generation, upload)
            }.let { it ?: true }
        ) {
            mutableState.update {
                if (isCurrent(generation)) it.copy(phase = AlbumStoryPhase.WAITING_FOR_ANALYSIS) else it
            }
            return
        }
        mutableState.update { current ->
            if (!isCurrent(generation)) return@update current
            current.copy(
                phase = AlbumStoryPhase.CONFIRMING,
                failure = null,
                failureDetail = null,
                retryHint = null,
                recoveryNotice = null,
            )
        }
        // The update above leaves a stale state unchanged, so the phase is checked again before
        // any remote call.
        if (!isCurrent(generation) || mutableState.value.phase != AlbumStoryPhase.CONFIRMING) return
        // An existing checkpoint for this idea is resumed instead of calling selectIdea again, so
        // an interrupted confirmation continues rather than creating another session.
        planningRecoveryFor(idea.id)?.let {
            resumePlanningCheckpoint(generation, it)
            return
        }
        when (val result = workflow.selectIdea(context, idea.id, state.answers)) {
            is CreationResult.Success -> {
                if (!setContextIfCurrent(generation, result.value)) return
                val created = result.value
                // The id is built only from the session and idea ids, so retrying the same pair
                // gives the same operation id.
                val operation = ClientOperationId("album-create-${created.sessionId}-${idea.id}")
                val checkpoint = AlbumStoryPlanningCheckpoint(
                    selectionId = selectionId,
                    ideaId = idea.id,
                    ideaTitle = idea.title,
                    sessionId = created.sessionId,
                    sessionVersion = created.sessionVersion,
                    operationId = operation,
                    stage = AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT,
                    targetSceneCount = targetSceneCount,
                )
                // The checkpoint is stored before the project is submitted, so an interruption
                // after this point can be resumed from it.
                if (!savePlanningRecoveryIfCurrent(generation, checkpoint)) return
                submitProjectCreation(generation, checkpoint)
            }
            is CreationResult.Failure -> failIfCurrent(generation, result.reason)
        }
    }
}
