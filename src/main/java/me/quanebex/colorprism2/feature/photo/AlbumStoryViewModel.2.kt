package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpoint
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStage
import me.quanebex.colorprism2.creation.api.AlbumStoryPlanningCheckpointStore
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CreationSessionJobStatus
import me.quanebex.colorprism2.creation.api.CreationSessionWorkflowRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.creationContext

class AlbumStoryViewModel(
    private val selectionId: String,
    private val resumeIdeaId: IdeaId?,
    private val uploads: AlbumUploadRepository,
    private val creations: CreationRepository,
    private val workflow: CreationSessionWorkflowRepository,
    private val planningCheckpointStore: AlbumStoryPlanningCheckpointStore,
) {
    private val mutableState = MutableStateFlow(AlbumStoryUiState(selectionId = selectionId))
    val state: StateFlow<AlbumStoryUiState> = mutableState.asStateFlow()
    /**
     * Guards planningRecovery, which is read here under this lock.
     */
    private val operationLock = Any()
    private val questions = AlbumIdeaQuestionsFlow(
        selectionId = selectionId,
        resumeIdeaId = resumeIdeaId,
        workflow = workflow,
        mutableState = mutableState,
        beginOperation = ::beginOperation,
        isCurrent = ::isCurrent,
        failIfCurrent = ::failIfCurrent,
        failJobIfCurrent = ::failJobIfCurrent,
    )
    private var context: AlbumCreationContext? = null
    /**
     * This is keyed by context so that a job id is never reused for a different selection.
     */
    private var pendingUnderstanding: Pair<AlbumCreationContext, JobId>? = null
    /**
     * This is keyed by context and understanding run id.
     */
    private var pendingIdeas: Triple<AlbumCreationContext, String, JobId>? = null
    private var resumeDirectionLoaded = false
    private var planningRecovery: AlbumStoryPlanningCheckpoint? = null

    // Moves the album story forward by one step. A fresh generation is taken first and checked
    // again after each suspension, so results of a superseded operation are dropped.
    private suspend fun advanceOnce() {
        // A cancelled coroutine stops here, before it takes a generation and supersedes the
        // operation that is running.
        currentCoroutineContext().ensureActive()
        // A null generation means no operation was started, so nothing below runs.
        val generation = beginOperation() ?: return
        // The checkpoint remembered before this pass is read under the lock, so the comparison
        // below sees the value from the previous pass rather than the one about to be stored.
        val previousPlanningRecovery = synchronized(operationLock) { planningRecovery }
        when (val loaded = planningCheckpointStore.load(selectionId)) {
            is CreationResult.Failure -> {
                failIfCurrent(generation, loaded.reason)
                return
            }
            is CreationResult.Success -> {
                val checkpoint = loaded.value
                if (checkpoint != null) {
                    if (!isCurrent(generation)) return
                    // This is stored before the retry check, so the next pass counts this
                    // checkpoint as already seen.
                    rememberPlanningRecoveryIfCurrent(generation, checkpoint)
                    // A checkpoint that is waiting for a user retry is reported as a failure the
                    // first time it is seen. The next pass finds the same checkpoint already
                    // remembered and resumes planning instead, which is how a retry goes through.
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
                    // The generation is checked inside the update lambda so a superseded operation
                    // leaves state untouched even if the update retries.
                    mutableState.update {
                        if (isCurrent(generation)) {
                            it.copy(
                                phase = AlbumStoryPhase.CONFIRMING,
                                errorMessage = null,
                                analysisErrorNotice = null,
                                questionErrorNotice = null,
                                createdCreationId = null,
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

        if (!ensureCapability(generation)) return
        // first() takes one snapshot of the selection's upload and suspends until the flow emits
        // it.
        val upload = uploads.observe(selectionId).first()
        val selectedContext = upload?.creationContext
        if (!isCurrent(generation)) return

        if (upload == null || selectedContext == null) {
            // When resuming a saved idea, a missing upload or context is an error rather than a
            // reason to wait for an upload.
            if (resumeIdeaId != null) {
                failIfCurrent(
                    generation,
                    CreationFailure.Rejected("saved_direction_unavailable", null, "review_selection"),
                )
                return
            }
            // With no upload, the remembered context is cleared so a later upload starts from
            // scratch.
            clearContextIfCurrent(generation)
            mutableState.update {
                if (isCurrent(generation)) {
                    it.copy(
                        phase = AlbumStoryPhase.WAITING_FOR_UPLOAD,
                        errorMessage = null,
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
                // A session that already has a project skips analysis and ideas. A failed refresh
                // is reported and does not fall through.
                if (createdId != null) {
                    if (!isCurrent(generation)) return
                    when (val refresh = creations.refresh(createdId)) {
                        is CreationResult.Success -> mutableState.update {
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.PROJECT_QUEUED,
                                    createdCreationId = createdId,
                                    errorMessage = null,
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
        if (!ensureAnalysis(generation = generation, upload = upload)) return

        if (!setContextIfCurrent(generation, selectedContext)) return
        // Once a question phase is reached, the questions flow drives progress and this method
        // does no more.
        if (mutableState.value.phase in setOf(AlbumStoryPhase.LOADING_QUESTIONS, AlbumStoryPhase.QUESTION_ERROR)) {
            questions.advance(selectedContext) { stillSelected(generation, upload) }
            return
        }
        // The saved direction is loaded at most once per view model. The flag is set only after
        // the idea is found, so failed attempts are tried again on the next pass.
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
                        errorMessage = null,
                        analysisErrorNotice = null,
                        questionErrorNotice = null,
                    )
                } else {
                    it
                }
            }
            return
        }
        val runs = when (val result = workflow.listUnderstandingRuns(selectedContext.sessionId)) {
            is CreationResult.Success -> result.value
            is CreationResult.Failure -> {
                failIfCurrent(generation, result.reason)
                return
            }
        }
        if (!stillSelected(generation, upload)) return
        // The last matching run in list order is used. When none exists, an understanding job is
        // requested or polled.
        var analysis = runs.lastOrNull { run -> run.matches(selectedContext) }
        if (analysis == null) {
            // The pending understanding job for this context is reused instead of requesting a new one.
            analysis = if (!stillSelected(generation, upload)) return else null
            // The job id is remembered with its context, so later passes poll the same job until
            // it ends. A different context requests a new job.
            pendingUnderstanding?.takeIf { it.first == selectedContext }?.second ?: run {
                when (val result = workflow.requestUnderstanding(selectedContext)) {
                    is CreationResult.Success -> result.value.also {
                        pendingUnderstanding = selectedContext to it
                    }
                    is CreationResult.Failure -> {
                        failIfCurrent(generation, result.reason)
                        return
                    }
                }
            }.let { existingJobId ->
                if (!stillSelected(generation, upload)) return
                val job = when (val result = workflow.getJobStatus(selectedContext.sessionId, existingJobId)) {
                    is CreationResult.Success -> result.value
                    is CreationResult.Failure -> {
                        failIfCurrent(generation, result.reason)
                        return
                    }
                }
                if (!stillSelected(generation, upload)) return
                // A status answer for a different job is rejected rather than trusted.
                if (job.id != existingJobId) {
                    failIfCurrent(generation, CreationFailure.Rejected("job_status_mismatch", null, "refresh"))
                    return
                }
                // While the job is queued or running, the phase shows UNDERSTANDING and this pass
                // ends. A later pass polls again.
                when (job.status) {
                    CreationSessionJobStatus.QUEUED,
                    CreationSessionJobStatus.RUNNING,
                    -> {
                        mutableState.update {
                            if (isCurrent(generation)) {
                                it.copy(
                                    phase = AlbumStoryPhase.UNDERSTANDING,
                                    errorMessage = null,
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
                        // The pending job is dropped on failure, so the next pass requests a fresh
                        // one.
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
                    CreationSessionJobStatus.SUCCEEDED -> Unit
                    CreationSessionJobStatus.UNKNOWN -> {
                        failIfCurrent(generation, CreationFailure.Rejected("unknown_job_status", null, "refresh"))
                        return
                    }
                }
                // Runs are listed again after success. The job succeeding without a matching run
                // is treated as an error.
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
        // This read-only copy is the run that the idea filters and the idea request below use.
        val usableAnalysis = analysis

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
            // A pending ideas job is reused only for the same context and understanding run.
            // Anything else requests a new job.
            val existingJobId = pendingIdeas
                ?.takeIf {
                    it.first == selectedContext && it.second == usableAnalysis.id
                }
                ?.third
                ?: run {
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
                                errorMessage = null,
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
                    // The failed ideas job is forgotten, so the next pass requests a new one.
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
            // A job that succeeded but left no owned ideas is reported as missing results.
            if (ownedIdeas.isEmpty()) {
                failIfCurrent(generation, CreationFailure.Rejected("idea_result_missing", null, "refresh"))
                return
            }
            ownedIdeas
        }
        mutableState.update { current ->
            if (!isCurrent(generation)) return@update current
            // The earlier selection is kept only if it is still among the ideas. For example,
            // selecting "b" from [a, b] leads to ANSWERING or LOADING_QUESTIONS, depending on
            // questionSetReady. A selection absent from the list is cleared and the phase becomes
            // IDEA_LIST.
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
                errorMessage = null,
                analysisErrorNotice = null,
                questionErrorNotice = null,
            )
        }
    }

}
