/*
 * Runs one photo selection through the album story flow and publishes each step as
 * AlbumStoryUiState through `state`. The steps are: check the upload and its analysis, get an
 * understanding run, generate ideas, answer the selected idea's questions, create a project, and
 * start its initial story plan. A shared generation counter ties every operation to the moment it
 * started. Calls that change the user's path raise the counter: idea selection, the idea list,
 * leave and cancel. Any suspended work from an older generation then drops its results. Project
 * creation and planning progress are saved as a planning checkpoint after each stage, so a later
 * advance call can resume from the saved stage. Callers are expected to call advance repeatedly,
 * manually or on a timer, and confirmSelection once the answers are complete.
 */
package me.quanebex.colorprism2.feature.photo

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionJobStatus
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.UnderstandingRun
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Drives the album story flow for one photo selection.
 * Owns the photo-selection-to-story flow.
 * One current generation prevents cancellation races and stale progress updates.
 */
class AlbumStoryViewModel(
    private val selectionId: PhotoSelectionId,
    private val uploads: AlbumUploadRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val creations: CreationRepository,
    private val commandScope: CoroutineScope,
    private val planningCheckpointStore: AlbumStoryPlanningCheckpointStore,
    private val capabilityRepository: CapabilityRepository? = null,
    private val initialPlanningRefreshIntervalMillis: Long = DEFAULT_INITIAL_PLANNING_REFRESH_INTERVAL_MILLIS,
    private val planningGate: SelectionPlanningGate? = null,
    private val resumeIdeaId: IdeaId? = null,
) {

    /**
     * Limits and phase groups shared by all instances; the phase sets are checked under
     * operationLock before any operation or cancellation starts.
     */
    private companion object {
        /** Maximum accepted length for one answer. */
        const val MAX_ANSWER_LENGTH = 500
        /** Default for initialPlanningRefreshIntervalMillis. */
        const val DEFAULT_INITIAL_PLANNING_REFRESH_INTERVAL_MILLIS = 2_000L

        /**
         * While the phase is in this set, beginOperation returns null and selectIdea and
         * showIdeaList do nothing. An ERROR screen can therefore always be retried, but a
         * confirming or queued screen cannot start new work.
         */
        val TERMINAL_OR_BUSY_PHASES = setOf(
            AlbumStoryPhase.CONFIRMING,
            AlbumStoryPhase.PROJECT_QUEUED,
            AlbumStoryPhase.CANCELING,
            AlbumStoryPhase.CANCELED,
        )

        /**
         * Phases in which cancel does nothing; CONFIRMING is absent, so a confirmation that is
         * still running can still be cancelled.
         */
        val NON_CANCELABLE_PHASES = setOf(
            AlbumStoryPhase.PROJECT_QUEUED,
            AlbumStoryPhase.CANCELING,
            AlbumStoryPhase.CANCELED,
        )
    }


    /**
     * Creation context of the current generation. It is written only under operationLock through
     * setContextIfCurrent, and cleared by leave, beginCancellation and clearContextIfCurrent.
     */
    private var context: AlbumCreationContext? = null
    /** The idea step in flight: (context, stepId, answeringJobId). */
    private var pendingIdeas: Triple<AlbumCreationContext, String, JobId>? = null
    /**
     * Understanding job already requested for a context. It is reused by later advance calls so
     * that each poll does not request a new job. It is dropped when the context changes or the job
     * reports FAILED.
     */
    private var pendingUnderstanding: Pair<AlbumCreationContext, JobId>? = null
    /**
     * In-memory copy of the last planning checkpoint saved or loaded for the current generation.
     * advance, advanceOnce and confirmSelection read it to decide whether to resume planning
     * instead of starting over.
     */
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null
    /**
     * Set once the resumeIdeaId direction has been restored; later advance calls then take the
     * normal understanding and ideas path.
     */
    private var resumeDirectionLoaded = false

    init {
        // A negative refresh interval is rejected at construction; zero is allowed and makes the
        // planning poll repeat without pausing.
        require(initialPlanningRefreshIntervalMillis >= 0L)
    }

    private val mutableState = MutableStateFlow(AlbumStoryUiState(selectionId = selectionId))

    val state: StateFlow<AlbumStoryUiState> = mutableState.asStateFlow()

    /**
     * Held whenever the phase check, the generation bump and the context or recovery fields must
     * change together, so no other thread sees a half-applied switch.
     */
    private val operationLock = Any()
    /**
     * Generation counter; only selectIdea, showIdeaList, leave and beginCancellation raise it.
     * Example: advance captures generation 3 and suspends on a network call; the user taps the
     * idea list, which sets 4; when the call returns, isCurrent(3) is false and every update of
     * that advance is skipped.
     */
    private val operationGeneration = AtomicLong(0L)
    /**
     * Guards cancel so that a second call returns at once while the first is still running.
     */
    private val cancellationInFlight = AtomicBoolean(false)
    /**
     * Makes leave run once. It also stops savePlanningRecoveryIfCurrent from clearing the stored
     * checkpoint after leaving, so the saved progress survives for a later screen.
     */
    private val locallyLeft = AtomicBoolean(false)
    /**
     * Serialises advance calls, so that a timer poll and a Retry tap never run advanceOnce at the
     * same time.
     */
    private val advanceMutex = Mutex()
    /**
     * Handles the question-loading phases; it writes to the same mutableState as this class.
     */
    private val questions = AlbumIdeaQuestionsFlow(workflow, mutableState)
    /**
     * Answers saved per idea when the user switches ideas, restored by selectIdea; the insertion
     * order is kept.
     */
    private val answersByIdea: MutableMap<IdeaId, Map<String, String>> = LinkedHashMap()


    /**
     * Advances the story by one step. With onlyWhileWaiting = true it only advances while
     * the current phase is an automatic wait, so it never pushes a step the user has not
     * answered. Default false (advance regardless) keeps Retry and manual taps working.
     */
    suspend fun advance(onlyWhileWaiting: Boolean = false) {
        // The lock is held across all suspensions of advanceOnce, so a second caller waits until
        // the first has finished or been cancelled.
        advanceMutex.withLock {
            try {
                // A return here leaves advance without touching the state, for example during
                // UNDERSTANDING polling when the user is answering.
                if (onlyWhileWaiting && !mutableState.value.phase.isAutomaticallyWaiting()) return
                advanceOnce()
            } catch (cancellation: CancellationException) {
                // On coroutine cancellation during a planning stage, a CONFIRMING screen is reset.
                // CONFIRMING is a busy phase, so without this reset beginOperation would refuse
                // every later advance.
                synchronized(operationLock) {
                    when (planningRecovery?.stage) {
                        // A cancelled planning step moves a confirming screen back to waiting.
                        AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT,
                        AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                        AlbumStoryPlanningCheckpointStage.AWAITING_PLAN -> mutableState.update { current ->
                            if (current.phase == AlbumStoryPhase.CONFIRMING) {
                                current.copy(phase = AlbumStoryPhase.WAITING_FOR_UPLOAD)
                            } else current
                        }
                        // A failed checkpoint or no checkpoint leaves the phase unchanged; the
                        // error screen already represents it.
                        AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                        null -> {}
                    }
                }
                // Cancellation is rethrown so the caller's coroutine still ends as cancelled.
                throw cancellation
            }
        }
    }

    // Moves the album story forward by one step. A fresh generation is taken first and checked
    // again after each suspension, so results of a superseded operation are dropped.
    private suspend fun advanceOnce() {
        // Throws at once if the caller is already cancelled, before anything is loaded.
        currentCoroutineContext().ensureActive()
        // Takes the current generation without raising it. A busy or terminal phase returns null,
        // and the call then does nothing.
        val generation = beginOperation() ?: return
        // Snapshot taken before loading, so a newly found failed checkpoint can be told apart from
        // one already shown to the user.
        val previousPlanningRecovery = synchronized(operationLock) { planningRecovery }
        // A stored checkpoint takes priority over everything else: when one exists, the rest of
        // this method is skipped and planning resumes from it.
        when (val loaded = planningCheckpointStore.load(selectionId)) {
            is CreationResult.Failure -> {
                failIfCurrent(generation, loaded.reason)
                return
            }
            is CreationResult.Success -> {
                val checkpoint = loaded.value
                if (checkpoint != null) {
                    if (!isCurrent(generation)) return
                    // Kept in memory even if the error branch below returns, so the next advance
                    // sees it as already shown.
                    rememberPlanningRecoveryIfCurrent(generation, checkpoint)
                    // First sighting of a failed checkpoint only shows its failure. On the next
                    // advance (for example Retry), the previous recovery equals the checkpoint, so
                    // this branch is skipped and resumePlanningCheckpoint resubmits planning.
                    if (
                        checkpoint.stage == AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY &&
                        previousPlanningRecovery != checkpoint
                    ) {
                        failIfCurrent(
                            generation = generation,
                            failure = requireNotNull(checkpoint.planningFailure),
                        )
                        return
                    }
                    // Resuming planning is shown as CONFIRMING, with earlier errors, notices and
                    // project id cleared.
                    mutableState.update {
                        if (isCurrent(generation)) {
                            it.copy(
                                phase = AlbumStoryPhase.CONFIRMING,
                                failureMessage = null,
                                analysisErrorNotice = null,
                                questionErrorNotice = null,
                                createdProjectId = null,
                            )
                        } else {
                            it
                        }
                    }
                    resumePlanningCheckpoint(generation, checkpoint)
                    return
                }
            }
        }

        // The capability check runs before the upload is read; if the check fails, the phase has
        // already been set to ERROR.
        if (!ensureCapability(generation)) return
        // Takes one snapshot of the upload; later stillSelected calls compare against this exact
        // value.
        val upload = uploads.observe(selectionId).first()
        val selectedContext = upload?.creationContext
        if (!isCurrent(generation)) return

        // Without an upload or its context the screen waits. The exception is a requested resume,
        // where the saved direction cannot be found, so the user is sent to review the selection.
        if (upload == null || selectedContext == null) {
            if (resumeIdeaId != null) {
                failIfCurrent(
                    generation,
                    CreationFailure.Rejected("saved_direction_unavailable", null, "review_selection"),
                )
                return
            }
            clearContextIfCurrent(generation)
            mutableState.update {
                if (isCurrent(generation)) {
                    it.copy(
                        phase = AlbumStoryPhase.WAITING_FOR_UPLOAD,
                        failureMessage = null,
                    )
                } else {
                    it
                }
            }
            return
        }

        // A session that already produced a project only refreshes that project.
        when (val createdResult = workflow.findCreatedProject(selectedContext.sessionId)) {
            is CreationResult.Failure -> {
                failIfCurrent(generation, createdResult.reason)
                return
            }
            is CreationResult.Success -> {
                val createdId = createdResult.value
                if (createdId != null) {
                    if (!isCurrent(generation)) return
                    // A successful refresh moves to PROJECT_QUEUED, which is a busy phase, so
                    // later advance calls stop at beginOperation.
                    when (val refresh = creations.refresh(createdId)) {
                        is CreationResult.Success -> mutableState.update {
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.PROJECT_QUEUED,
                                    createdProjectId = createdId,
                                    failureMessage = null,
                                    analysisErrorNotice = null,
                                    questionErrorNotice = null,
                                )
                            } else {
                                it
                            }
                        }
                        is CreationResult.Failure -> failIfCurrent(generation, refresh.reason)
                    }
                    return
                }
            }
        }

        if (!isCurrent(generation)) return
        // Returns false, having already set WAITING_FOR_ANALYSIS or ERROR, when a planning gate
        // exists and the upload is not ready.
        if (!ensureAnalysis(requestGeneration = generation, state = upload)) return

        // Storing a different context discards pending understanding and idea jobs that belonged
        // to the old one.
        if (!setContextIfCurrent(generation, selectedContext)) return
        // Question loading is handed to the questions flow; its check re-validates the generation
        // and the upload snapshot before each result is used.
        if (mutableState.value.phase in setOf(AlbumStoryPhase.LOADING_QUESTIONS, AlbumStoryPhase.QUESTION_ERROR)) {
            questions.advance(selectedContext) { stillSelected(generation, upload) }
            return
        }
        // Resume path: only personalised, writable ideas of this session qualify. The saved idea
        // becomes selected without any understanding or idea jobs being requested.
        if (resumeIdeaId != null && !resumeDirectionLoaded) {
            val sessionIdeas = when (val result = workflow.listSessionIdeas(selectedContext.sessionId)) {
                is CreationResult.Success -> result.value.filter { idea ->
                    idea.sourceType == IdeaSourceType.PERSONALIZED &&
                        idea.creationSessionId == selectedContext.sessionId &&
                        !idea.isReadOnly
                }
                is CreationResult.Failure -> {
                    failIfCurrent(generation, result.reason)
                    return
                }
            }
            if (!stillSelected(generation, upload)) return
            val saved = sessionIdeas.firstOrNull { it.id == resumeIdeaId }
                ?: run {
                    failIfCurrent(
                        generation,
                        CreationFailure.Rejected("saved_direction_unavailable", null, "review_selection"),
                    )
                    return
                }
            resumeDirectionLoaded = true
            mutableState.update {
                if (isCurrent(generation)) {
                    it.copy(
                        phase = if (saved.questionSetReady) {
                            AlbumStoryPhase.ANSWERING
                        } else {
                            AlbumStoryPhase.LOADING_QUESTIONS
                        },
                        ideas = sessionIdeas,
                        selectedIdeaId = saved.id,
                        failureMessage = null,
                        analysisErrorNotice = null,
                        questionErrorNotice = null,
                    )
                } else {
                    it
                }
            }
            return
        }
        // Understanding runs of the session; the matching one is picked below.
        val runs = when (val result = workflow.listUnderstandingRuns(selectedContext.sessionId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> {
                failIfCurrent(generation, result.reason)
                return
            }
        }
        if (!stillSelected(generation, upload)) return
        // The last run in the returned list that matches session, version, ordered assets and
        // consent is used. Example: if the assets are reordered, orderedAssetIds differs, so the
        // earlier run no longer matches and a new understanding is needed.
        var analysis = runs.lastOrNull { run -> run.matches(selectedContext) }
        if (analysis == null) {
            // The pending understanding job for this context is reused instead of requesting a new one.
            analysis = if (!stillSelected(generation, upload)) return else null
            (pendingUnderstanding?.takeIf { it.first == selectedContext }?.second ?: run {
                when (val result = workflow.requestUnderstanding(selectedContext)) {
                    is CreationResult.Success -> result.value.also {
                        pendingUnderstanding = selectedContext to it
                    }
                    is CreationResult.Failure -> {
                        failIfCurrent(generation, result.reason)
                        return
                    }
                }
            }).let { existingJobId ->
                if (!stillSelected(generation, upload)) return
                // One status read per advance. QUEUED or RUNNING ends this call in UNDERSTANDING,
                // and the next advance polls again with the same job id.
                val job = when (val result = workflow.getJobStatus(selectedContext.sessionId, existingJobId)) {
                    is CreationResult.Success -> result.value
                    is CreationResult.Failure -> {
                        failIfCurrent(generation, result.reason)
                        return
                    }
                }
                if (!stillSelected(generation, upload)) return
                // A status for a different job than requested is treated as a failure instead of
                // being trusted.
                if (job.id != existingJobId) {
                    failIfCurrent(generation, CreationFailure.Rejected("job_status_mismatch", null, "refresh"))
                    return
                }
                when (job.status) {
                    CreationSessionJobStatus.QUEUED,
                    CreationSessionJobStatus.RUNNING,
                    -> {
                        mutableState.update {
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.UNDERSTANDING,
                                    failureMessage = null,
                                    analysisErrorNotice = null,
                                    questionErrorNotice = null,
                                )
                            } else {
                                it
                            }
                        }
                        return
                    }
                    // Forgetting the job makes the next advance request a fresh understanding
                    // rather than re-reading the failed one.
                    CreationSessionJobStatus.FAILED -> {
                        pendingUnderstanding = null
                        failJobIfCurrent(
                            generation = generation,
                            code = job.failureCode,
                            message = job.failureMessage,
                            userAction = job.userAction,
                            retryable = job.retryable,
                        )
                        return
                    }
                    // On success the runs are listed again, because the finished run is only
                    // visible in a fresh list.
                    CreationSessionJobStatus.SUCCEEDED -> Unit
                    CreationSessionJobStatus.UNKNOWN -> {
                        failIfCurrent(generation, CreationFailure.Rejected("unknown_job_status", null, "refresh"))
                        return
                    }
                }
                val refreshedRuns = when (
                    val result = workflow.listUnderstandingRuns(selectedContext.sessionId)
                ) {
                    is CreationResult.Success -> result.value
                    is CreationResult.Failure -> {
                        failIfCurrent(generation, result.reason)
                        return
                    }
                }
                if (!stillSelected(generation, upload)) return
                // A succeeded job whose matching run is still missing is reported as
                // understanding_result_missing.
                analysis = refreshedRuns.lastOrNull { run -> run.matches(selectedContext) }
                    ?: run {
                        failIfCurrent(
                            generation,
                            CreationFailure.Rejected("understanding_result_missing", null, "refresh"),
                        )
                        return
                    }
            }
        }
        // Non-null here: every path that leaves analysis null has already returned.
        val usableAnalysis = analysis!!

        // Ideas already created for this understanding run are shown without requesting new ones.
        val sessionIdeas = when (val result = workflow.listSessionIdeas(selectedContext.sessionId)) {
            is CreationResult.Success -> result.value.filter { idea ->
                idea.creationSessionId == selectedContext.sessionId &&
                    idea.understandingRunId == usableAnalysis.id &&
                    !idea.isReadOnly
            }
            is CreationResult.Failure -> {
                failIfCurrent(generation, result.reason)
                return
            }
        }
        if (!stillSelected(generation, upload)) return
        val confirmedIdeas = if (sessionIdeas.isNotEmpty()) {
            sessionIdeas
        } else {
            if (!stillSelected(generation, upload)) return
            // The pending ideas job is reused only for the same context and the same run id.
            val existingJobId = pendingIdeas
                ?.takeIf {
                    it.first == selectedContext && it.second == usableAnalysis.id
                }
                ?.third
                ?: run {
                    // Initial ideas are requested with no answers.
                    val creation = workflow.requestIdeas(
                        selectedContext,
                        usableAnalysis.id,
                        emptyMap(),
                    )
                    when (creation) {
                        is CreationResult.Success -> creation.value.also {
                            pendingIdeas = Triple(selectedContext, usableAnalysis.id, it)
                        }
                        is CreationResult.Failure -> {
                            failIfCurrent(generation, creation.reason)
                            return
                        }
                    }
                }
            if (!stillSelected(generation, upload)) return
            val job = when (val result = workflow.getJobStatus(selectedContext.sessionId, existingJobId)) {
                is CreationResult.Success -> result.value
                is CreationResult.Failure -> {
                    failIfCurrent(generation, result.reason)
                    return
                }
            }
            if (!stillSelected(generation, upload)) return
            if (job.id != existingJobId) {
                failIfCurrent(generation, CreationFailure.Rejected("job_status_mismatch", null, "refresh"))
                return
            }
            when (job.status) {
                CreationSessionJobStatus.QUEUED,
                CreationSessionJobStatus.RUNNING,
                -> {
                    mutableState.update {
                        if (isCurrent(generation)) {
                            it.copy(
                                phase = AlbumStoryPhase.GENERATING_IDEAS,
                                failureMessage = null,
                                analysisErrorNotice = null,
                                questionErrorNotice = null,
                            )
                        } else {
                            it
                        }
                    }
                    return
                }
                CreationSessionJobStatus.FAILED -> {
                    // A failed ideas job is forgotten so the next advance requests new ideas.
                    pendingIdeas = null
                    failJobIfCurrent(
                        generation = generation,
                        code = job.failureCode,
                        message = job.failureMessage,
                        userAction = job.userAction,
                        retryable = job.retryable,
                    )
                    return
                }
                CreationSessionJobStatus.SUCCEEDED -> Unit
                CreationSessionJobStatus.UNKNOWN -> {
                    failIfCurrent(generation, CreationFailure.Rejected("unknown_job_status", null, "refresh"))
                    return
                }
            }
            // Ideas are re-listed after success with the same filter; a succeeded job that
            // produced none is reported as idea_result_missing.
            val ownedIdeas = when (val result = workflow.listSessionIdeas(selectedContext.sessionId)) {
                is CreationResult.Success -> result.value.filter { idea ->
                    idea.creationSessionId == selectedContext.sessionId &&
                        idea.understandingRunId == usableAnalysis.id &&
                        !idea.isReadOnly
                }
                is CreationResult.Failure -> {
                    failIfCurrent(generation, result.reason)
                    return
                }
            }
            if (!stillSelected(generation, upload)) return
            if (ownedIdeas.isEmpty()) {
                failIfCurrent(generation, CreationFailure.Rejected("idea_result_missing", null, "refresh"))
                return
            }
            ownedIdeas
        }
        // The previous selection is kept only if that idea is still in the new list. Otherwise the
        // idea list is shown; a kept idea goes straight to answering or to question loading.
        mutableState.update { current ->
            if (!isCurrent(generation)) return@update current
            val preferredId = current.selectedIdeaId?.takeIf { id -> confirmedIdeas.any { it.id == id } }
            val selected = preferredId?.let { id -> confirmedIdeas.first { it.id == id } }
            current.copy(
                phase = when (selected) {
                    null -> AlbumStoryPhase.IDEA_LIST
                    else -> if (selected.questionSetReady) {
                        AlbumStoryPhase.ANSWERING
                    } else {
                        AlbumStoryPhase.LOADING_QUESTIONS
                    }
                },
                ideas = confirmedIdeas,
                selectedIdeaId = preferredId,
                failureMessage = null,
                analysisErrorNotice = null,
                questionErrorNotice = null,
            )
        }
    }

    /**
     * Switches to another known idea and raises the generation, so any advance in flight cannot
     * overwrite the choice. The current answers are stored under the previous idea first and
     * restored when that idea is chosen again.
     */
    fun selectIdea(ideaId: IdeaId) {
        synchronized(operationLock) {
            val current = mutableState.value
            // Unknown idea ids, and busy or terminal phases, are ignored without a change.
            if (current.phase in TERMINAL_OR_BUSY_PHASES || current.ideas.none { it.id == ideaId }) return
            // Remember the answers of the previously selected idea so they return on reselection.
            val previous = mutableState.value
            previous.selectedIdeaId
                ?.let { answersByIdea[it] = previous.answers }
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
                    failureMessage = null,
                    retryableJobFailure = null,
                )
            }
        }
    }

    /**
     * Records or clears one answer for the selected idea. Unknown question ids are ignored, as is
     * any input with no idea selected.
     */
    fun answer(questionId: String, value: String) {
        mutableState.update { state ->
            val question = state.selectedIdea()?.questionSet?.find { it.id == questionId }
                ?: return@update state
            // Input is trimmed first. Example: with options Calm and Bold and no custom answers,
            // input " Bold " stores Bold, Loud is ignored, and blank input removes the answer.
            // Trimmed input longer than 500 characters is ignored.
            val selection = value.trim()
            if (selection.length > 500) return@update state
            // Only offered options are accepted unless the question allows free text.
            if (selection.isNotEmpty() && selection !in question.options && !question.allowCustom) return@update state
            val updated = state.answers.toMutableMap()
            if (selection.isEmpty()) updated.remove(questionId) else updated[questionId] = selection
            state.copy(
                answers = updated,
                failure = null,
                failureMessage = null,
                retryableJobFailure = null,
            )
        }
    }

    /**
     * Returns to the idea list and raises the generation so pending work for the old view is
     * dropped; answers and the selection are kept.
     */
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
                        failureMessage = null,
                        retryableJobFailure = null,
                    )
                }
            }
        }
    }

    /**
     * Starts project creation for the selected idea. It returns silently unless the context
     * belongs to this generation, the idea's questions are ready, the phase is ANSWERING or ERROR,
     * and every required answer is filled.
     */
    suspend fun confirmSelection(targetSceneCount: Int? = null) {
        // A scene count outside 1 to 20 throws IllegalArgumentException before anything else runs;
        // null leaves the count unset.
        targetSceneCount?.let { require(it in 1..20) }
        val generation = beginOperation() ?: return
        if (!ensureCapability(generation)) return
        val state = mutableState.value
        val context = contextIfCurrent(generation) ?: return
        val idea = state.selectedIdea() ?: return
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
        // CONFIRMING is a busy phase from here on, so concurrent advance, selectIdea and
        // showIdeaList calls are refused.
        mutableState.update { current ->
            if (!isCurrent(generation)) return@update current
            current.copy(
                phase = AlbumStoryPhase.CONFIRMING,
                failure = null,
                failureMessage = null,
                retryableJobFailure = null,
                recoveryNotice = null,
            )
        }
        // The update above does nothing when the generation has moved on, so both the generation
        // and the phase are checked before continuing.
        if (!isCurrent(generation) || mutableState.value.phase != AlbumStoryPhase.CONFIRMING) return
        // A remembered checkpoint for the same idea is resumed instead of selecting the idea on
        // the server again.
        planningRecoveryFor(idea.id)?.let {
            resumePlanningCheckpoint(generation, it)
            return
        }
        // Selecting the idea returns a new context, with a new session version, that replaces the
        // stored one.
        when (val result = workflow.selectIdea(context, idea.id, state.answers)) {
            is CreationResult.Success -> {
                if (!setContextIfCurrent(generation, result.value)) return
                val created = result.value
                // The operation id is built only from session and idea, so resubmitting the same
                // choice produces the same id.
                val operation = ClientOperationId("album-create-${created.sessionId}-${idea.id.value}")
                // The checkpoint is saved before the project is submitted, so an interrupted flow
                // resumes at AWAITING_PROJECT.
                val checkpoint = AlbumStoryPlanningCheckpoint(
                    selectionId = selectionId,
                    ideaId = idea.id,
                    projectTitle = idea.title,
                    creationSessionId = created.sessionId,
                    expectedCreationSessionVersion = created.sessionVersion,
                    projectOperationId = operation,
                    stage = AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT,
                    targetSceneCount = targetSceneCount,
                )
                if (!savePlanningRecoveryIfCurrent(generation, checkpoint)) return
                submitProjectCreation(generation, checkpoint)
            }
            is CreationResult.Failure -> failIfCurrent(generation, result.reason)
        }
    }

    /**
     * Submits the project creation described by the checkpoint, tying it to the expected session
     * version. On success it hands over to observeCreatedProject; on failure it shows ERROR.
     */
    private suspend fun submitProjectCreation(generation: Long, checkpoint: AlbumStoryPlanningCheckpoint) {
        val result = creations.submit(
            CreationAction.CreateProject(
                title = checkpoint.projectTitle,
                origin = ProjectOrigin.ALBUM_SELECTION,
                originId = null,
                creationSessionId = checkpoint.creationSessionId,
                clientOperationId = checkpoint.projectOperationId,
                expectedCreationSessionVersion = checkpoint.expectedCreationSessionVersion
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

    /**
     * Waits in commandScope, not in the caller, so confirmSelection returns while the project is
     * being created. A flow that completes with only pending states ends the wait silently.
     */
    private fun observeCreatedProject(
        generation: Long,
        checkpoint: AlbumStoryPlanningCheckpoint
    ) {
        commandScope.launch {
            // Wait for the first state that is no longer pending.
            val terminal = creations
                .observeProjectCreation(checkpoint.projectOperationId)
                .firstOrNull { it !is ProjectCreationOperationState.Pending }
                ?: return@launch
            // The result is dropped if the user moved on while creation was pending.
            if (!isCurrent(generation)) return@launch
            when (terminal) {
                is ProjectCreationOperationState.Failed -> {
                    failIfCurrent(generation, terminal.reason)
                }

                is ProjectCreationOperationState.Created -> {
                    // The created project id and a planning operation id derived from the project
                    // operation are saved before planning is submitted, so a restart resumes at
                    // READY_TO_SUBMIT_PLAN.
                    val recovery = checkpoint.copy(
                        projectId = terminal.projectId,
                        stage = AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                        planningOperationId = initialPlanOperationId(checkpoint.projectOperationId.value)
                    )
                    if (savePlanningRecoveryIfCurrent(generation, recovery)) {
                        submitInitialPlanning(generation, recovery)
                    }
                }

                is ProjectCreationOperationState.Pending -> Unit
            }
        }
    }

    /**
     * Continues from the saved stage. Each stage calls the step that follows it, so one resume can
     * run the rest of the planning chain.
     */
    private suspend fun resumePlanningCheckpoint(
        generation: Long,
        checkpoint: AlbumStoryPlanningCheckpoint
    ) {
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

            // A failed checkpoint is reset to ready with its failure cleared, and saved, before it
            // is resubmitted with the planningOperationId it already records.
            AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY -> {
                val recovery = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN,
                    planningFailure = null
                )
                if (savePlanningRecoveryIfCurrent(generation, recovery)) {
                    submitInitialPlanning(generation, recovery)
                }
            }
        }
    }

    /**
     * Without a planning gate this always returns true. With one, it asks the gate to prepare the
     * upload; a missing upload counts as not ready. Not ready, or no longer selected, sets
     * WAITING_FOR_ANALYSIS and returns false; a failure sets ERROR.
     */
    private suspend fun ensureAnalysis(requestGeneration: Long, state: AlbumUploadState?): Boolean {
        val gate = planningGate ?: return true
        if (!isCurrent(requestGeneration)) return false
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

    /**
     * True only if the generation is unchanged, the current upload equals the snapshot, and any
     * gate still accepts that snapshot. Otherwise the phase becomes WAITING_FOR_ANALYSIS. It also
     * throws if the coroutine was cancelled.
     */
    private suspend fun stillSelected(
        requestGeneration: Long,
        expected: AlbumUploadState?,
    ): Boolean {
        coroutineContext.ensureActive()
        val gate = planningGate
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

    /**
     * Starts the initial story plan for the checkpoint's project and then waits for it. With a
     * gate, the upload must still belong to the checkpoint's session, or the screen waits for
     * analysis.
     */
    private suspend fun submitInitialPlanning(
        requestGeneration: Long,
        checkpoint: AlbumStoryPlanningCheckpoint,
    ) {
        val uploadState = uploads.observe(selectionId).first()
        if (planningGate != null && uploadState?.sessionId != checkpoint.creationSessionId) {
            mutableState.update { state ->
                if (!isCurrent(requestGeneration)) state else state.copy(phase = AlbumStoryPhase.WAITING_FOR_ANALYSIS)
            }
            return
        }
        if (!ensureAnalysis(requestGeneration, uploadState)) return
        // Planning is requested against revision 1, the project's first revision;
        // awaitInitialPlanning treats a later revision with scenes as the finished plan.
        val result = creations.submit(
            CreationAction.StartInitialPlanning(
                projectId = requireNotNull(checkpoint.projectId),
                expectedRevision = 1,
                clientOperationId = requireNotNull(checkpoint.planningOperationId),
                targetSceneCount = checkpoint.targetSceneCount,
            ),
        )
        when (result) {
            is CreationResult.Failure -> {
                // The failure is stored as FAILED_AWAITING_USER_RETRY so that a later advance
                // shows it once and then retries.
                val failed = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                    planningReceipt = null,
                    planningFailure = result.reason,
                )
                if (savePlanningRecoveryIfCurrent(requestGeneration, failed)) {
                    failIfCurrent(requestGeneration, result.reason)
                }
            }
            is CreationResult.Success -> {
                // The receipt is stored with the AWAITING_PLAN stage, because awaitInitialPlanning
                // needs its command id to poll.
                val ready = checkpoint.copy(
                    stage = AlbumStoryPlanningCheckpointStage.AWAITING_PLAN,
                    planningReceipt = result.value,
                )
                if (savePlanningRecoveryIfCurrent(requestGeneration, ready)) {
                    awaitInitialPlanning(requestGeneration, ready)
                }
            }
        }
    }

    /**
     * Polls the pending planning command and the project until the initial story plan
     * is ready, fails, or this operation is no longer the current one.
     */
    private suspend fun awaitInitialPlanning(
        generation: Long,
        recovery: AlbumStoryPlanningCheckpoint,
    ) {
        // An AWAITING_PLAN checkpoint must carry a receipt and a project id; a missing one throws
        // IllegalStateException.
        val receipt = requireNotNull(recovery.planningReceipt)
        val projectId = requireNotNull(recovery.projectId)
        // Each pass reads the pending command first, then refreshes the project, then sleeps. The
        // loop ends as soon as the generation changes.
        while (isCurrent(generation)) {
            // A command no longer in the pending list gives a null status and falls through to the
            // project refresh.
            val command = creations.observePendingCommands().first()
                .firstOrNull { it.id == receipt.commandId }
            when (command?.status) {
                LocalCommandStatus.FAILED,
                LocalCommandStatus.NEEDS_USER_ACTION -> {
                    val reason = CreationFailure.Rejected(
                        command.lastFailureCode ?: "initial_planning_failed",
                        null,
                        "retry",
                    )
                    // The retry id is derived from the failed command id, so the next submission
                    // uses a distinct operation id.
                    val failedRecovery = recovery.copy(
                        stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                        planningOperationId = initialPlanAfterCommand(
                            base = recovery.projectOperationId.value,
                            commandId = command.id.value,
                        ),
                        planningReceipt = null,
                        planningFailure = reason,
                    )
                    if (!savePlanningRecoveryIfCurrent(generation, failedRecovery)) return
                    failIfCurrent(generation, reason)
                    return
                }

                // The checkpoint stays at AWAITING_PLAN in memory and the user is asked to sign
                // in; resuming later continues waiting on the same receipt.
                LocalCommandStatus.PAUSED_IDENTITY -> {
                    rememberPlanningRecoveryIfCurrent(generation, recovery)
                    failIfCurrent(generation, CreationFailure.AuthenticationRequired)
                    return
                }

                else -> Unit
            }
            when (val refresh = creations.refresh(projectId)) {
                is CreationResult.Success -> {
                    // A job equal to the recorded baseline is ignored. Example: after job J1
                    // failed, J1 becomes the baseline, so a retry is not failed again by J1 while
                    // the new job has not yet appeared.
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
                        // The failed job becomes the new baseline, and the retry id is derived
                        // from the job id.
                        val failedRecovery = recovery.copy(
                            stage = AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY,
                            planningOperationId = initialPlanAfterJob(
                                base = recovery.projectOperationId.value,
                                jobId = observedJob.id.value,
                            ),
                            planningReceipt = null,
                            baselineLatestJobId = observedJob.id,
                            planningFailure = failure,
                        )
                        if (!savePlanningRecoveryIfCurrent(generation, failedRecovery)) return
                        failIfCurrent(generation, failure)
                        return
                    }
                    // Example: a draft at revision 2 with six scenes counts as done; a draft at
                    // revision 1, or one with no scenes, keeps polling.
                    val currentDraft = refresh.value.draft
                    if (currentDraft != null && currentDraft.revision > 1 && currentDraft.scenes.isNotEmpty()) {
                        // The stored checkpoint is cleared before PROJECT_QUEUED is shown; if
                        // clearing fails or the generation changed, nothing is shown.
                        if (!clearPlanningRecoveryIfCurrent(generation)) return
                        mutableState.update {
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.PROJECT_QUEUED,
                                    failure = null,
                                    createdProjectId = projectId,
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
            delay(initialPlanningRefreshIntervalMillis)
        }
    }

    /**
     * Leaves the flow once: it raises the generation, forgets context and recovery, and shows
     * CANCELED. The stored checkpoint is not cleared, so saved progress remains.
     */
    fun leave() {
        synchronized(operationLock) {
            if (!locallyLeft.getAndSet(true)) {
                operationGeneration.incrementAndGet()
                context = null
                planningRecovery = null
                mutableState.value = AlbumStoryUiState(phase = AlbumStoryPhase.CANCELED)
            }
        }
    }

    /**
     * Cancels the session on the server, clears the stored checkpoint and ends in CANCELED. A
     * failed server cancel shows ERROR with a non-retryable job flag.
     */
    suspend fun cancel() {
        if (!cancellationInFlight.compareAndSet(false, true)) return
        try {
            // Returns without action in non-cancelable phases; otherwise the state is already
            // CANCELING with ideas and answers cleared.
            val (generation, sessionId) = beginCancellation() ?: return
            // Without a known session, fall back to the one recorded by the upload.
            val resolvedSessionId = sessionId
                ?: uploads.observe(selectionId).first()?.sessionId?.takeIf(String::isNotBlank)
            when (
                val result = resolvedSessionId?.let { workflow.cancelSession(it) }
                    ?: CreationResult.Success(Unit)
            ) {
                is CreationResult.Success -> {
                    if (isCurrent(generation)) {
                        // Clearing happens only if no newer operation started during the server
                        // call.
                        when (val cleared = planningCheckpointStore.clear(selectionId)) {
                            is CreationResult.Success ->
                                mutableState.update {
                                    if (isCurrent(generation)) {
                                        it.copy(
                                            phase = AlbumStoryPhase.CANCELED,
                                            failure = null,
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
                            failure = result.reason,
                            operationLabel = null,
                            retryableJobFailure = false,
                        )
                    } else {
                        it
                    }
                }
            }
        } finally {
            // Released in all cases, including failures and early returns, so a later cancel can
            // run.
            cancellationInFlight.set(false)
        }
    }

    /**
     * A run matches only if session, session version, ordered asset ids and consent grant all
     * equal the context's values.
     */
    private fun UnderstandingRun.matches(
        expected: AlbumCreationContext,
    ): Boolean = creationSessionId == expected.sessionId &&
        sessionVersion == expected.sessionVersion &&
        orderedAssetIds == expected.orderedAssetIds &&
        consentGrantId == expected.consentGrantId

    /**
     * Returns null when nothing is selected or the selected id is not in the current idea list.
     */
    private fun AlbumStoryUiState.selectedIdea(): Idea? {
        val id = selectedIdeaId ?: return null
        return ideas.firstOrNull { it.id == id }
    }

    /**
     * Every question must be skippable or have a non-blank answer. Example: a required q1 with no
     * entry makes this false even if q2 is answered.
     */
    private fun Map<String, String>.completeFor(idea: Idea): Boolean =
        idea.questionSet.all { question -> question.skippable || !this[question.id].isNullOrBlank() }

    private fun beginOperation(): Long? = synchronized(operationLock) {
        if (mutableState.value.phase in TERMINAL_OR_BUSY_PHASES) {
            null
        } else {
            operationGeneration.get()
        }
    }

    /**
     * Under the lock, it refuses non-cancelable phases, takes the known session id, forgets
     * context and recovery, raises the generation and shows CANCELING, all as one step. It returns
     * the new generation and the session id.
     */
    private fun beginCancellation(): Pair<Long, String?>? = synchronized(operationLock) {
        if (mutableState.value.phase in NON_CANCELABLE_PHASES) return@synchronized null
        val sessionId = context?.sessionId
        context = null
        planningRecovery = null
        val generation = operationGeneration.incrementAndGet()
        mutableState.update {
            it.copy(
                phase = AlbumStoryPhase.CANCELING,
                ideas = emptyList(),
                selectedIdeaId = null,
                answers = emptyMap(),
                failure = null,
                operationLabel = null,
                retryableJobFailure = null,
                pendingFeedback = null,
            )
        }
        generation to sessionId
    }

    /**
     * Returns null once the generation has moved on, even if a context is still stored.
     */
    private fun contextIfCurrent(generation: Long): AlbumCreationContext? = synchronized(operationLock) {
        context.takeIf { operationGeneration.get() == generation }
    }

    /**
     * Writes the context only for the current generation. A different context drops both pending
     * job records, because they belong to the old context.
     */
    private fun setContextIfCurrent(generation: Long, next: AlbumCreationContext): Boolean = synchronized(operationLock) {
        if (operationGeneration.get() != generation) {
            false
        } else {
            if (context != next) {
                pendingUnderstanding = null
                pendingIdeas = null
            }
            context = next
            true
        }
    }

    /**
     * Called when no upload is found; forgets context and recovery only for the current
     * generation.
     */
    private fun clearContextIfCurrent(generation: Long) {
        synchronized(operationLock) {
            if (operationGeneration.get() == generation) {
                context = null
                planningRecovery = null
            }
        }
    }

    /**
     * Recovery applies only to the idea it was created for; choosing another idea starts a fresh
     * selection.
     */
    private fun planningRecoveryFor(ideaId: IdeaId): AlbumStoryPlanningCheckpoint? = synchronized(operationLock) {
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

    /**
     * Persists the checkpoint, then remembers it only if the generation is still current. Example:
     * if cancel raised the generation during the save, the just-written checkpoint is cleared
     * again, unless the user has left.
     */
    private suspend fun savePlanningRecoveryIfCurrent(
        generation: Long,
        recovery: AlbumStoryPlanningCheckpoint,
    ): Boolean {
        if (!isCurrent(generation)) return false
        return when (val result = planningCheckpointStore.save(recovery)) {
            is CreationResult.Success -> {
                if (isCurrent(generation)) {
                    rememberPlanningRecoveryIfCurrent(generation, recovery)
                    true
                } else {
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

    /**
     * Clears the stored checkpoint and the memory copy. It returns false when the clear fails,
     * showing ERROR, or when the generation changed meanwhile.
     */
    private suspend fun clearPlanningRecoveryIfCurrent(generation: Long): Boolean {
        if (!isCurrent(generation)) return false
        return when (val cleared = planningCheckpointStore.clear(selectionId)) {
            is CreationResult.Success -> {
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

    /**
     * The generation is checked inside the update lambda, so a bump that happens before the write
     * makes the transform a no-op.
     */
    private inline fun updateIfCurrent(
        generation: Long,
        transform: (AlbumStoryUiState) -> AlbumStoryUiState,
    ) {
        mutableState.update { current ->
            if (!isCurrent(generation)) current else transform(current)
        }
    }

    /**
     * Shows ERROR with the given failure and clears the job-specific message and retry flag.
     */
    private fun failIfCurrent(generation: Long, failure: CreationFailure) {
        updateIfCurrent(generation) {
            it.copy(phase = AlbumStoryPhase.ERROR, failure = failure, failureMessage = null, retryableJobFailure = null)
        }
    }

    /**
     * Shows a failed server job as ERROR: a missing code becomes job_failed, and the job's own
     * message and retry flag are kept.
     */
    private fun failJobIfCurrent(
        generation: Long,
        code: String?,
        message: String?,
        userAction: String?,
        retryable: Boolean,
    ) {
        updateIfCurrent(generation) {
            it.copy(
                phase = AlbumStoryPhase.ERROR,
                failure =
                    CreationFailure.Rejected(
                        code ?: "job_failed",
                        null,
                        userAction,
                    ),
                failureMessage = message,
                retryableJobFailure = retryable,
            )
        }
    }

    /**
     * Without a capability repository the check always passes. A failed fetch is treated as the
     * UNAVAILABLE gate.
     */
    private suspend fun ensureCapability(generation: Long): Boolean {
        val repository = capabilityRepository ?: return true
        val result = repository.fetch()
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
        // A fetch failure keeps its own reason. A fetched but disallowed gate gets a code from its
        // name, for example capability_unavailable.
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
                failureMessage = null,
                retryableJobFailure = null,
            )
        }
        return false
    }

    private fun rethrow(error: Throwable): Nothing = throw error
}
