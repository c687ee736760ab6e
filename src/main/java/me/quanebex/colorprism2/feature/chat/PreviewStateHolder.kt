/*
 * Runs the preview lifecycle for each scene in one project, publishing each scene's
 * ScenePreviewUiState in a map keyed by scene id. A request gets a quote, optionally grants
 * consent, saves a PreviewCheckpoint, submits the preview and waits until the submission is
 * terminal. track then polls the job until the preview is ready or fails, and adopt applies a
 * ready preview to the draft. Every step for a scene runs under that scene's non-reentrant mutex,
 * and the checkpoints map mirrors the store so that restore can resume after a restart.
 * synchronizeRevision marks previews adopted or stale as the draft changes and abandons queued
 * work whose scene changed.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.api.PreviewCheckpoint
import me.quanebex.colorprism2.creation.api.PreviewCheckpointStore
import me.quanebex.colorprism2.creation.api.PreviewRepository
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.api.ProjectId

class PreviewStateHolder(
    private val projectId: String,
    private val repository: PreviewRepository,
    private val creationRepository: CreationRepository,
    private val jobRepository: GenerationRecoveryRepository,
    private val checkpointStore: PreviewCheckpointStore,
    private val clientOperationIdFactory: () -> String,
    private val pollDelay: suspend () -> Unit,
) {
    /**
     * Each change replaces the whole map through set, so collectors of state receive a new map
     * rather than seeing an edit in place.
     */
    private val mutableState = MutableStateFlow<Map<String, ScenePreviewUiState>>(emptyMap())
    val state: StateFlow<Map<String, ScenePreviewUiState>> = mutableState.asStateFlow()
    /**
     * Filled lazily by sceneMutex, one per scene id, and never removed.
     */
    private val sceneMutexes = mutableMapOf<String, Mutex>()
    /**
     * Counts every loop iteration in track, including offline retries, and is read only through
     * jobPollCount.
     */
    private val pollCounts = mutableMapOf<String, Long>()
    /**
     * In-memory copy of the persisted checkpoints; track, adopt and synchronizeRevision read from
     * here, not from checkpointStore.
     */
    private val checkpoints = mutableMapOf<String, PreviewCheckpoint>()
    /**
     * The coroutine currently polling each scene, kept so that synchronizeRevision can cancel it.
     */
    private val trackingJobs = mutableMapOf<String, Job>()

    suspend fun request(scene: DraftScene, expectedRevision: Long) {
        sceneMutex(scene.id.value).withLock {
            // Work already in flight, or a quote waiting for consent, is left alone; a fresh Ready
            // preview also returns, while a stale Ready, Failed, Idle or absent entry starts a new
            // quote.
            when (state.value[scene.id.value]) {
                ScenePreviewUiState.Quoting,
                is ScenePreviewUiState.Queued,
                is ScenePreviewUiState.Adopting,
                is ScenePreviewUiState.Blocked,
                -> return

                is ScenePreviewUiState.Ready -> if ((state.value[scene.id.value] as ScenePreviewUiState.Ready).stale.not()) return
                else -> Unit
            }
            set(scene.id.value, ScenePreviewUiState.Quoting)
            // The scene shows Quoting while this call suspends, and a failure replaces that with
            // Failed so the scene can be requested again.
            val quote = when (val result = repository.requestQuote(projectId, scene.id.value, expectedRevision)) {
                is CreationResult.Failure -> {
                    set(scene.id.value, ScenePreviewUiState.Failed(result.reason))
                    return
                }
                is CreationResult.Success -> result.value
            }
            // A quote that cannot be confirmed is kept inside Blocked so that authorizeAndRequest
            // can later read it and grant consent.
            if (quote.canConfirm.not()) {
                set(scene.id.value, ScenePreviewUiState.Blocked(quote))
                return
            }
            // The checkpoint is saved before submitting, so a restart during submission can replay
            // it with the same clientOperationId.
            val checkpoint = PreviewCheckpoint(
                projectId = projectId,
                sceneId = scene.id.value,
                quoteId = quote.id,
                expectedRevision = expectedRevision,
                clientOperationId = clientOperationIdFactory(),
                visualFingerprint = scene.previewVisualFingerprint(),
            )
            checkpointStore.save(checkpoint)
            checkpoints[scene.id.value] = checkpoint
            // Called while still holding the scene mutex; submitAndAwait does not lock, because
            // Mutex is not reentrant. Polling is not started here.
            submitAndAwait(checkpoint)
        }
    }

    /**
     * Returns false, leaving the state as it was, unless the scene is Blocked and its quote can
     * authorize a preview and matches this project, scene and revision.
     */
    suspend fun authorizeAndRequest(scene: DraftScene, expectedRevision: Long): Boolean {
        sceneMutex(scene.id.value).withLock {
            val blocked = state.value[scene.id.value] as? ScenePreviewUiState.Blocked
            val quote = blocked?.quote ?: return false
            if (quote.canAuthorizePreview().not() ||
                quote.projectId != projectId ||
                quote.sceneId != scene.id.value ||
                quote.expectedRevision != expectedRevision
            ) {
                return false
            }
            // Consent covers the blocked quote's asset ids. A second quote is then requested,
            // because the blocked quote itself could not be confirmed.
            when (val consent = repository.grantPreviewConsent(projectId, quote.assetIds, quote.id)) {
                is CreationResult.Failure -> {
                    set(scene.id.value, ScenePreviewUiState.Failed(consent.reason))
                    return false
                }
                is CreationResult.Success -> Unit
            }
            set(scene.id.value, ScenePreviewUiState.Quoting)
            val freshQuote = when (val result = repository.requestQuote(projectId, scene.id.value, expectedRevision)) {
                is CreationResult.Failure -> {
                    set(scene.id.value, ScenePreviewUiState.Failed(result.reason))
                    return false
                }
                is CreationResult.Success -> result.value
            }
            // A fresh quote that is still unconfirmable or mismatched becomes the new Blocked
            // quote, so the caller can try to authorize again.
            if (freshQuote.canConfirm.not() ||
                freshQuote.projectId != projectId ||
                freshQuote.sceneId != scene.id.value ||
                freshQuote.expectedRevision != expectedRevision
            ) {
                set(scene.id.value, ScenePreviewUiState.Blocked(freshQuote))
                return false
            }
            val checkpoint = PreviewCheckpoint(
                projectId = projectId,
                sceneId = scene.id.value,
                quoteId = freshQuote.id,
                expectedRevision = expectedRevision,
                clientOperationId = clientOperationIdFactory(),
                visualFingerprint = scene.previewVisualFingerprint(),
            )
            checkpointStore.save(checkpoint)
            checkpoints[scene.id.value] = checkpoint
            submitAndAwait(checkpoint)
            // Both Queued and Blocked count as success here; only a Failed state returns false.
            return state.value[scene.id.value] !is ScenePreviewUiState.Failed
        }
    }

    suspend fun restore() {
        // coroutineScope waits for every launched child, so restore suspends until all restored
        // scenes finish tracking.
        coroutineScope {
            checkpointStore.load(projectId).forEach { checkpoint ->
                checkpoints[checkpoint.sceneId] = checkpoint
                val jobId = checkpoint.jobId
                val previewId = checkpoint.previewId
                // A checkpoint that already has both ids was submitted before, so tracking can
                // start directly; a missing one sends it back through submission.
                if (jobId != null && previewId != null) {
                    set(checkpoint.sceneId, ScenePreviewUiState.Queued(JobId(jobId), previewId, "recovering"))
                    trackingJobs[checkpoint.sceneId] = launch { track(checkpoint.sceneId) }
                } else {
                    // No job known yet: replay the submission with the stored operation id, then follow it.
                    set(checkpoint.sceneId, ScenePreviewUiState.Queued(JobId("pending"), "pending", "recovering"))
                    trackingJobs[checkpoint.sceneId] = launch {
                        // The lock is released before track runs, since track takes the same mutex
                        // itself.
                        sceneMutex(checkpoint.sceneId).withLock { submitAndAwait(checkpoint) }
                        track(checkpoint.sceneId)
                    }
                }
            }
        }
    }

    internal suspend fun submitAndAwait(checkpoint: PreviewCheckpoint) {
        // A checkpoint without a quote id cannot be submitted, so it fails with the manual-review
        // flag set.
        val quoteId = checkpoint.quoteId ?: run {
            set(checkpoint.sceneId, ScenePreviewUiState.Failed(CreationFailure.Unknown(null), true))
            return
        }
        val operationId = ClientOperationId(checkpoint.clientOperationId)
        when (val submitted = creationRepository.submit(
            CreationAction.SubmitPreview(ProjectId(projectId), quoteId, checkpoint.expectedRevision, operationId),
        )) {
            is CreationResult.Failure -> {
                set(checkpoint.sceneId, ScenePreviewUiState.Failed(submitted.reason))
                return
            }
            is CreationResult.Success -> Unit
        }
        // Suspends until the operation reaches Submitted or Failed. Because the predicate filters
        // out Pending, the Pending branch below is never reached and only keeps the when
        // exhaustive.
        when (val operation = creationRepository.observePreviewSubmission(operationId).filterNotNull().first {
            it is PreviewSubmissionOperationState.Submitted ||
                it is PreviewSubmissionOperationState.Failed
        }) {
            is PreviewSubmissionOperationState.Submitted -> {
                // A result that belongs to another project or scene is not followed and fails with
                // the manual-review flag set.
                if (operation.projectId.value != projectId || operation.sceneId.value != checkpoint.sceneId) {
                    set(checkpoint.sceneId, ScenePreviewUiState.Failed(CreationFailure.Unknown(null), true))
                    return
                }
                // Storing jobId and previewId lets restore go straight to track for this scene
                // next time.
                checkpoint.copy(jobId = operation.jobId.value, previewId = operation.previewId)
                    .also { checkpointStore.save(it); checkpoints[checkpoint.sceneId] = it }
                set(
                    checkpoint.sceneId,
                    ScenePreviewUiState.Queued(operation.jobId, operation.previewId, "queued"),
                )
            }
            is PreviewSubmissionOperationState.Failed -> set(
                checkpoint.sceneId,
                ScenePreviewUiState.Failed(operation.reason, operation.reason.requiresManualReview()),
            )
            is PreviewSubmissionOperationState.Pending -> error("Terminal Preview operation expected")
        }
    }

    suspend fun track(sceneId: String) {
        // The caller's own Job is registered, replacing any earlier entry, so that
        // synchronizeRevision cancels whichever tracker is current.
        val trackingJob = currentCoroutineContext()[Job]
        trackingJob?.let { trackingJobs[sceneId] = it }
        try {
            // The mutex is held for the whole polling loop, so request and adopt for this scene
            // wait until tracking ends.
            sceneMutex(sceneId).withLock {
                // Tracking needs a submitted checkpoint; without a job or preview id there is
                // nothing to poll.
                val checkpoint = checkpoints[sceneId] ?: return
                val jobId = checkpoint.jobId ?: return
                val previewId = checkpoint.previewId ?: return
                while (true) {
                    pollCounts[sceneId] = (pollCounts[sceneId] ?: 0L) + 1L
                    val job = when (val result = jobRepository.getJob(JobId(jobId))) {
                        is CreationResult.Failure -> {
                            // Being offline never ends tracking; the loop waits and polls the same
                            // job again.
                            if (result.reason == CreationFailure.Offline) {
                                pollDelay()
                                continue
                            }
                            set(sceneId, ScenePreviewUiState.Failed(result.reason))
                            return
                        }
                        is CreationResult.Success -> result.value
                    }
                    // A job that reports a different preview, or none, is not trusted to produce
                    // this scene's preview.
                    if (job.previewContext?.previewId != previewId) {
                        set(sceneId, ScenePreviewUiState.Failed(CreationFailure.Unknown(null)))
                        return
                    }
                    when (job.status) {
                        // A job that is still active but needs manual review fails with a Rejected
                        // code whose default, provider_submission_unknown, makes
                        // requiresManualReview true. Otherwise the stage is published and the loop
                        // waits.
                        CreationJobStatus.QUEUED,
                        CreationJobStatus.RUNNING,
                        CreationJobStatus.CANCEL_REQUESTED,
                        CreationJobStatus.RECONCILING,
                        -> if (job.manualReviewRequired || job.providerSubmissionState == "submission_unknown") {
                            set(
                                sceneId,
                                ScenePreviewUiState.Failed(
                                    CreationFailure.Rejected(
                                        job.failureCode ?: "provider_submission_unknown",
                                        null,
                                        "manual_review",
                                    ),
                                    true,
                                ),
                            )
                            return
                        } else {
                            set(sceneId, ScenePreviewUiState.Queued(job.id, previewId, job.stage))
                            pollDelay()
                        }
                        CreationJobStatus.SUCCEEDED -> {
                            // If fetching the preview hits Offline, the loop waits and then polls
                            // the job again before retrying the fetch.
                            when (val result = repository.getPreview(previewId)) {
                                is CreationResult.Success -> {
                                    set(sceneId, ScenePreviewUiState.Ready(result.value))
                                    return
                                }
                                is CreationResult.Failure -> if (result.reason == CreationFailure.Offline) {
                                    pollDelay()
                                } else {
                                    set(sceneId, ScenePreviewUiState.Failed(result.reason))
                                    return
                                }
                            }
                        }
                        // Terminal failures suggest retry_preview unless the job requires manual
                        // review; for example, FAILED with a null failureCode gives
                        // Rejected("preview_failed", null, "retry_preview") and the flag false.
                        CreationJobStatus.FAILED,
                        CreationJobStatus.CANCELED,
                        CreationJobStatus.UNKNOWN,
                        -> {
                            set(
                                sceneId,
                                ScenePreviewUiState.Failed(
                                    CreationFailure.Rejected(
                                        job.failureCode ?: "preview_failed",
                                        null,
                                        if (job.manualReviewRequired) "manual_review" else "retry_preview",
                                    ),
                                    job.manualReviewRequired,
                                ),
                            )
                            return
                        }
                    }
                }
            }
        } finally {
            // Leave the entry alone if another tracker has replaced this one meanwhile.
            if (trackingJobs[sceneId] == trackingJob) trackingJobs.remove(sceneId)
        }
    }

    suspend fun adopt(sceneId: String, currentRevision: Long): Boolean = sceneMutex(sceneId).withLock {
        val ready = state.value[sceneId] as? ScenePreviewUiState.Ready ?: return false
        // Only a ready preview that is neither stale nor already adopted can be adopted.
        if (ready.stale || ready.adopted) return false
        val checkpoint = checkpoints[sceneId] ?: return false
        // An operation id kept from an earlier attempt is reused, so that attempt is resubmitted
        // under the same id instead of a new one.
        val operationId = checkpoint.adoptionOperationId ?: clientOperationIdFactory()
        val persistedStart = checkpoint.copy(
            adoptionOperationId = operationId,
            adoptionExpectedRevision = currentRevision,
        )
        // The attempt is persisted before submitting. If the submit call itself fails, the id
        // stays saved and the next adopt reuses it.
        checkpointStore.save(persistedStart)
        checkpoints[sceneId] = persistedStart
        set(sceneId, ScenePreviewUiState.Adopting(ready.artifact))
        val operation = ClientOperationId(operationId)
        when (
            val submitted = creationRepository.submit(
                CreationAction.AdoptPreview(ready.artifact.id, currentRevision, operation),
            )
        ) {
            is CreationResult.Failure -> {
                set(sceneId, ready.copy(adoptionError = submitted.reason))
                return false
            }
            is CreationResult.Success -> Unit
        }
        return when (
            val completed = creationRepository.observePreviewAdoption(operation).filterNotNull().first {
                it is PreviewAdoptionOperationState.Applied || it is PreviewAdoptionOperationState.Failed
            }
        ) {
            is PreviewAdoptionOperationState.Applied -> {
                set(sceneId, ready.copy(adopted = true, adoptionError = null))
                true
            }
            is PreviewAdoptionOperationState.Failed -> {
                // A failure that needs manual review keeps the operation id for reuse; any other
                // failure clears it, so the next adopt creates a fresh id.
                val persisted = if (completed.reason.requiresManualReview()) {
                    persistedStart
                } else {
                    persistedStart.copy(adoptionOperationId = null, adoptionExpectedRevision = null)
                }
                checkpointStore.save(persisted)
                checkpoints[sceneId] = persisted
                set(sceneId, ready.copy(adoptionError = completed.reason))
                false
            }
            is PreviewAdoptionOperationState.Pending -> error("Terminal adoption operation expected")
        }
    }

    /**
     * Does not take the scene mutexes; it can run while track holds one, which is why cancelling
     * the tracker is needed.
     */
    suspend fun synchronizeRevision(revision: DraftRevision?) {
        if (revision == null) return
        revision.scenes.forEach { scene ->
            val checkpoint = checkpoints[scene.id.value] ?: return@forEach
            val previous = checkpoint.visualFingerprint
            // A checkpoint without a stored fingerprint never counts as changed. For example,
            // stored "A" against a current "B" counts as changed.
            val changed = previous != null && previous != scene.previewVisualFingerprint()
            if (state.value[scene.id.value] is ScenePreviewUiState.Queued &&
                checkpoint.expectedRevision != revision.revision &&
                changed
            ) {
                // Skips the tracker if it is the coroutine running this call, which would
                // otherwise cancel itself and wait for its own completion.
                trackingJobs.remove(scene.id.value)?.takeUnless { it == currentCoroutineContext()[Job] }?.cancelAndJoin()
                checkpoints.remove(scene.id.value)
                // Dropping the checkpoint from memory and from the store stops restore from
                // resuming this submission.
                checkpointStore.delete(projectId, scene.id.value)
                set(scene.id.value, ScenePreviewUiState.Idle)
                return@forEach
            }
            val ready = state.value[scene.id.value] as? ScenePreviewUiState.Ready ?: return@forEach
            // Adoption is decided only by the scene's previewAdoptionId. For example, with no
            // adoption and a changed fingerprint, the result is adopted=false and stale=true,
            // which allows request to quote again.
            val appliedMatches = scene.previewAdoptionId == ready.artifact.id
            set(scene.id.value, ready.copy(adopted = appliedMatches, stale = appliedMatches.not() && changed))
        }
    }

    internal fun jobPollCount(sceneId: String): Long = pollCounts[sceneId] ?: 0L

    internal fun sceneMutex(sceneId: String): Mutex = sceneMutexes.getOrPut(sceneId) { Mutex() }

    private fun set(sceneId: String, value: ScenePreviewUiState) {
        // Copies the map with one entry replaced, so the StateFlow sees a new value; this
        // read-modify-write is not atomic.
        mutableState.value = mutableState.value + (sceneId to value)
    }

    /**
     * Matches both failure shapes that track and the submission path produce when manual review is
     * needed.
     */
    private fun CreationFailure.requiresManualReview(): Boolean =
        this is CreationFailure.Rejected && (code == "provider_submission_unknown" || userAction == "manual_review")
}
