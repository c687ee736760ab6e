/*
 * Keeps one photo selection, opened or created from saved route state, and mirrors its assets into
 * an upload UI state that drives either an album upload or, when the route names a project, a
 * project asset upload. Changes to the selection state, the upload repositories and the optional
 * analysis repository all flow into `mutableUploadUiState` through collectors started in `init`.
 * Picker and asset commands run through `launchSelectionCommand`, which raises `resolving` while
 * they run. Upload commands are serialized by `uploadCommandMutex`. Saved-state keys keep the
 * selection id, the consent choice and the project operation id across screen recreation.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadReceipt
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.TaggingSyncRepository
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStorageException

/**
 * Passing `testScope` runs every collector and command there instead of `viewModelScope`. A null
 * `analysisRepository` turns off the analysis observation, the analysis pipeline in `init` and the
 * analysis gate in `prepareContinuation`.
 */
class PhotoSelectionViewModel(
    library: PhotoLibrary,
    savedStateHandle: SavedStateHandle,
    testScope: CoroutineScope? = null,
    private val albumUploads: AlbumUploadRepository = UnavailableAlbumUploadRepository,
    private val capabilityRepository: CapabilityRepository? = null,
    private val projectAssetUploads: ProjectAssetUploadRepository =
        UnavailableProjectAssetUploadRepository,
    private val clientOperationIdFactory: () -> ClientOperationId = NewClientOperationId,
    internal val analysisRepository: PhotoAnalysisRepository? = null,
    private val syncRepository: TaggingSyncRepository? = null,
    private val onAnalysisPrepared: () -> Unit = {},
    internal val onAnalysisPauseChanged: (Boolean) -> Unit = {},
) : ViewModel() {
    // This must resolve before `uploadOrigin`, because an album-route origin uses the selection id
    // as its origin id.
    internal val selection = resolvePhotoSelection(
        library = library,
        savedStateHandle = savedStateHandle,
    )
    private val uploadOrigin = resolveUploadOrigin(savedStateHandle, selection.id)
    // When this is non-null, every upload command and observer in the class takes the project path
    // instead of the album path.
    internal val projectTarget = resolveProjectUploadTarget(savedStateHandle)
    private val savedState = savedStateHandle
    private val commandScope = testScope ?: viewModelScope
    val state: StateFlow<PhotoSelectionState> = selection.state
    private val mutableResolving = MutableStateFlow(false)
    val resolving: StateFlow<Boolean> = mutableResolving.asStateFlow()
    // Seeded from the saved consent flag, the route's origin and the current selection snapshot. A
    // blank template id therefore shows INVALID_TEMPLATE_ID before any command runs.
    internal val mutableUploadUiState = MutableStateFlow(
        PhotoUploadUiState(
            selectionId = selection.id,
            consentConfirmed = savedStateHandle["cloud_processing_consent"] ?: false,
            requestedOrigin = uploadOrigin.origin,
            requestedOriginId = uploadOrigin.originId,
            projectId = projectTarget?.projectId,
            expectedRevision = projectTarget?.expectedRevision,
            selectedLocalAssetIds = selection.state.value.localAssets.map { asset -> asset.id },
            analysisRequired = analysisRepository != null,
            analysisModelVersion = analysisRepository?.modelVersion,
            selectedAssets = selection.state.value.localAssets,
            error = uploadOrigin.error,
        ),
    )
    val uploadUiState: StateFlow<PhotoUploadUiState> = mutableUploadUiState.asStateFlow()
    // Held by `startCreation`, `retryUpload` and `prepareContinuation`, so these never interleave.
    // `cancelProjectUpload` does not take it.
    private val uploadCommandMutex = Mutex()
    // A generation counter in the analysis `combine`. Incrementing it re-emits and restarts
    // analysis even when the selection and uploads are unchanged.
    internal val analysisRefresh = MutableStateFlow(0L)
    // Holds the batch id from a successful project start or retry. It is cleared by the observer
    // on a terminal or foreign upload, or by a cancel. While it is set, a null observation is
    // ignored.
    private var pendingProjectBatchId: String? = null
    // Only one analysis observation is kept; `observeAnalysis` cancels this job before starting a
    // new one.
    private var analysisObservation: Job? = null

    init {
        // Runs as a selection command, so `resolving` stays true while recovery is in progress.
        launchSelectionCommand { selection.recover() }
        commandScope.launch {
            // When the selected set changes, any upload shown is cleared so an upload for the old
            // set is not shown for the new one. Example: ids [a, b] becoming [a] clears both
            // uploads. An empty list becoming [a] keeps them, because a restart needs a non-empty
            // previous list.
            selection.state.collectLatest { current ->
                val selected = current.localAssets.map { asset -> asset.id }
                mutableUploadUiState.update { upload ->
                    val restart = upload.selectedLocalAssetIds.isNotEmpty() &&
                        upload.selectedLocalAssetIds != selected
                    upload.copy(
                        selectedLocalAssetIds = selected,
                        selectedAssets = current.localAssets,
                        upload = if (restart) null else upload.upload,
                        projectUpload = if (restart) null else upload.projectUpload,
                    )
                }
            }
        }
        if (analysisRepository != null) observeAnalysis()
        val target = projectTarget
        if (target == null) {
            commandScope.launch {
                // Album path: each observed value, including null, replaces `upload` as it is.
                albumUploads.observe(selection.id).collectLatest { upload ->
                    mutableUploadUiState.update { state -> state.copy(upload = upload) }
                }
            }
        } else {
            commandScope.launch {
                // Project path: the observer also decides when the saved operation id and the
                // pending batch id are dropped.
                projectAssetUploads.observe(target.projectId).collectLatest { upload ->
                    if (upload == null && pendingProjectBatchId != null) {
                        // A start has succeeded but the repository still reports no upload.
                        // Skipping the null keeps the pending batch in place until the repository
                        // catches up.
                        return@collectLatest
                    }
                    // The operation is done once no upload exists, the upload belongs to another
                    // selection, or it reached READY, NEEDS_USER_ACTION or CANCELED. QUEUED and
                    // PROCESSING keep it.
                    val clearOperation = upload == null ||
                        upload.selectionId != selection.id ||
                        upload.status in setOf(
                            ProjectAssetUploadStatus.READY,
                            ProjectAssetUploadStatus.NEEDS_USER_ACTION,
                            ProjectAssetUploadStatus.CANCELED,
                        )
                    if (clearOperation) {
                        pendingProjectBatchId = null
                        // With the saved id gone, the next `startProjectSelection` asks
                        // `clientOperationIdFactory` for a fresh id.
                        savedStateHandle["project_upload_operation_id"] = null
                    }
                    mutableUploadUiState.update { state -> withProjectSelectionGuard(state.copy(projectUpload = upload)) }
                }
            }
        }
        val repository = analysisRepository
        if (repository != null) {
            commandScope.launch {
                // Reruns analysis whenever the selection, the distinct values of the upload map
                // flow, or the refresh generation change. `collectLatest` cancels an analysis
                // still running for an older emission.
                combine(
                    selection.state,
                    PhotoUploadStateMapFlow(mutableUploadUiState).distinctUntilChanged(),
                    analysisRefresh,
                ) { photoState, uploads, generation -> pairSelectionWithUploads(photoState, uploads, generation) }
                    .collectLatest(PhotoSelectionAnalyzeLambda(this@PhotoSelectionViewModel, repository))
            }
        }
    }

fun onPickerResult(sources: List<String>) {
    // A canceled picker delivers an empty list, and the selection is then left untouched.
    if (sources.isEmpty()) return
    launchSelectionCommand { selection.add(sources) }
}
fun onReselectPickerResult(
    localAssetId: LocalAssetId,
    sources: List<String>,
) {
    // Reselecting replaces one asset, so only a result with exactly one source is used. Zero or
    // several sources are ignored.
    val source = sources.singleOrNull() ?: return
    launchSelectionCommand { selection.reselect(localAssetId, source) }
}
fun remove(localAssetId: LocalAssetId) {
    launchSelectionCommand { selection.remove(localAssetId) }
}
fun continueWithoutAnalysis(localAssetId: LocalAssetId) {
    // Nothing happens unless the asset is still selected and has a sha256.
    val sha256 = state.value.localAssets.firstOrNull { it.id == localAssetId }?.sha256 ?: return
    commandScope.launch {
        safelyAnalyze(ContinueWithoutAnalysisAction(this@PhotoSelectionViewModel, localAssetId.value, sha256))
    }
}
fun retryAnalysis(localAssetId: LocalAssetId) {
    commandScope.launch {
        // The failure code is cleared and observation restarted first, because a failed
        // observation has already ended. The refresh bump afterwards makes the `combine` pipeline
        // run again after the per-asset retry.
        mutableUploadUiState.update { it.copy(analysisFailureCode = null) }; observeAnalysis()
        safelyAnalyze(RetryAnalysisAction(this@PhotoSelectionViewModel, localAssetId)); analysisRefresh.update { it + 1L }
    }
}
fun setAnalysisPaused(paused: Boolean) {
    commandScope.launch {
        // The callback runs even when there is no analysis repository. A caught storage or IO
        // failure from `setPaused` skips the callback and sets a failure code instead.
        safelyAnalyze {
            analysisRepository?.setPaused(paused)
            onAnalysisPauseChanged(paused)
        }
    }
}
// Same recovery as `retryAnalysis`, but for the whole selection with no per-asset action.
fun retrySelectionAnalysis() {
    commandScope.launch {
        mutableUploadUiState.update { it.copy(analysisFailureCode = null) }
        observeAnalysis()
        analysisRefresh.update { it + 1L }
    }
}
private fun observeAnalysis() {
    val repository = analysisRepository ?: return
    analysisObservation?.cancel()
    analysisObservation = commandScope.launch {
        // A storage or IO failure while observing sets a failure code and ends this job. Only
        // `retryAnalysis` or `retrySelectionAnalysis` start observing again.
        safelyAnalyze {
            repository.observe(selection.id).collectLatest { analysis ->
                mutableUploadUiState.update {
                    it.copy(
                        analysis = analysis,
                        analysisRequired = true,
                        analysisModelVersion = repository.modelVersion,
                        analysisFailureCode = null,
                    )
                }
            }
        }
    }
}
// Only repositories that analyze uploaded copies take part. The mapping ties each local asset to
// its uploaded counterpart before polling begins.
internal suspend fun analyzeUploadedAssets(mapping: Map<LocalAssetId, String>) {
    val repository = analysisRepository ?: return; if (!repository.usesUploadedAssets) return
    repository.bindUploadedSelection(selection, mapping)
    pollRemoteAnalysis()
}
private suspend fun pollRemoteAnalysis() {
    val repository = analysisRepository ?: return
    // Snapshot of the asset list. Polling stops as soon as the selection differs from it.
    val identity = state.value.localAssets
    repository.analyzeSelection(selection)
    mutableUploadUiState.update { it.copy(analysisFailureCode = null) }
    var current = repository.observe(selection.id).first()
    // Polls while the repository still uses uploaded assets, is not paused, the selection is
    // unchanged and any asset is WAITING or RUNNING. Example: one RUNNING asset is re-analyzed
    // every 1.5 s until its status leaves those two values.
    while (repository.usesUploadedAssets && !current.paused &&
        state.value.localAssets == identity && current.assets.any {
            it.status == PhotoAnalysisStatus.WAITING ||
                it.status == PhotoAnalysisStatus.RUNNING
        }
        ) {
        delay(1_500)
        // Checked again after the wait, so a selection changed during the delay is never sent for
        // analysis.
        if (state.value.localAssets != identity) return
        repository.analyzeSelection(selection)
        mutableUploadUiState.update { it.copy(analysisFailureCode = null) }
        current = repository.observe(selection.id).first()
    }
}
// Maps the two known failures to codes the UI shows. Any other exception, including coroutine
// cancellation, passes through unchanged.
internal suspend fun safelyAnalyze(action: suspend () -> Unit) {
    try {
        action()
    } catch (_: PhotoAnalysisStorageException) {
        mutableUploadUiState.update { it.copy(analysisFailureCode = "analysis_storage_failed") }
    } catch (_: IOException) {
        mutableUploadUiState.update { it.copy(analysisFailureCode = "analysis_unavailable") }
    }
}

// Returns null when there is nothing to continue. Without an analysis repository it returns the
// continuation directly. Otherwise the analysis gate must prepare the current upload first, and
// `isSubmitting` is always reset on exit by the `finally` block.
suspend fun prepareContinuation(): PhotoCreationContinuation? = uploadCommandMutex.withLock {
    val upload = uploadUiState.value
    val continuation = upload.continuation ?: return@withLock null
    val repository = analysisRepository ?: return@withLock continuation
    // Analysis is on but no sync writer exists, so null is returned without any error set.
    val syncWriter = syncRepository ?: return@withLock null
    mutableUploadUiState.update { it.copy(isSubmitting = true, error = null) }
    try {
        val gate = AnalyzedSelectionPlanningGate(
            selection,
            repository,
            syncWriter,
            onPrepared = onAnalysisPrepared,
        )
        // The gate prepares whichever upload the route uses. A missing upload yields null with no
        // error.
        val prepared = if (upload.isProjectUpload) {
            upload.projectUpload?.let { gate.prepare(it) }
        } else {
            upload.upload?.let { gate.prepare(it) }
        } ?: run {
            mutableUploadUiState.update { it.copy(isSubmitting = false) }
            return@withLock null
        }
        if (prepared is CreationResult.Failure) {
            mutableUploadUiState.update {
                it.copy(isSubmitting = false, error = prepared.reason.toPhotoUploadError())
            }
            return@withLock null
        }
        // A success carrying false means the selection is not ready yet: null is returned without
        // an error.
        if (!(prepared as CreationResult.Success).value) {
            return@withLock null
        }
        // Do not resume work for a selection that changed while tag writing was
        // in flight.
        if (uploadUiState.value.continuation != continuation ||
            state.value.localAssets != upload.selectedAssets
        ) {
            null
        } else {
            continuation
        }
    } finally {
        mutableUploadUiState.update { it.copy(isSubmitting = false) }
    }
}

suspend fun loadThumbnail(
    localAssetId: LocalAssetId,
    maxEdgePx: Int,
): ByteArray? = selection.loadThumbnail(localAssetId, maxEdgePx)
fun retry(localAssetId: LocalAssetId) {
    launchSelectionCommand { selection.retry(localAssetId) }
}

fun acceptMotionPhotoStaticFallback(localAssetId: LocalAssetId) {
    launchSelectionCommand { selection.acceptMotionPhotoStaticFallback(localAssetId) }
}

// Persisted in saved state so the choice survives recreation. Only a CONSENT_REQUIRED error is
// cleared; other errors stay.
fun setCloudProcessingConsent(confirmed: Boolean) {
    savedState["cloud_processing_consent"] = confirmed
    mutableUploadUiState.update {
        it.copy(
            consentConfirmed = confirmed,
            error = it.error.takeUnless { error ->
                error == PhotoUploadError.CONSENT_REQUIRED
            },
        )
    }
}

suspend fun startCreation() {
    uploadCommandMutex.withLock {
        // The route decides the path once: no project target means an album upload.
        if (projectTarget == null) startCurrentSelection() else startProjectSelection()
    }
}

// Album decision: NEEDS_USER_ACTION starts over. Any status other than READY, including no upload,
// retries the existing batch when a batch id exists and otherwise starts fresh. READY starts again
// only when no continuation is available.
suspend fun retryUpload() {
    uploadCommandMutex.withLock {
        if (projectTarget != null) {
        retryProjectUpload()
        return@withLock
    }
    val upload = mutableUploadUiState.value.upload
    if (upload?.status == AlbumUploadStatus.NEEDS_USER_ACTION) {
        startCurrentSelection()
        return@withLock
    }
    if (upload?.status != AlbumUploadStatus.READY) {
        // Blocks a retry of an existing batch when capability is not allowed.
        // `startCurrentSelection` repeats this check on its own.
        if (!ensureCapability()) return@withLock
        val batchId = upload?.batchId
        if (upload == null || batchId == null) {
            startCurrentSelection()
        } else {
            mutableUploadUiState.update { state -> state.copy(isSubmitting = true, error = null) }
            applyUploadResult(albumUploads.retry(batchId))
        }
        return@withLock
    }
    if (mutableUploadUiState.value.continuation == null) startCurrentSelection()
    }
}
// No upload, NEEDS_USER_ACTION or CANCELED drop the saved operation id so a new id is generated.
// READY does nothing. Anything else retries the same batch after the capability check.
private suspend fun retryProjectUpload() {
    val upload = mutableUploadUiState.value.projectUpload
    if (upload == null ||
        upload.status == ProjectAssetUploadStatus.NEEDS_USER_ACTION ||
        upload.status == ProjectAssetUploadStatus.CANCELED
    ) {
        savedState["project_upload_operation_id"] = null
        startProjectSelection()
        return
    }
    if (upload.status == ProjectAssetUploadStatus.READY) return
    if (!ensureCapability()) return
    mutableUploadUiState.update { it.copy(isSubmitting = true, error = null) }
    applyProjectUploadResult(projectAssetUploads.retry(upload.batchId))
}
// Checks run in a fixed order: template ids, capability, consent, then asset readiness. The first
// failure sets its error and stops, so an invalid template is reported without fetching
// capability.
private suspend fun startCurrentSelection() {
    val upload = mutableUploadUiState.value
    val origin = upload.requestedOrigin
    val originId = upload.requestedOriginId
    if (origin == null || originId == null) {
        mutableUploadUiState.update {
            it.copy(isSubmitting = false, error = PhotoUploadError.INVALID_TEMPLATE_ID)
        }
        return
    }
    if (!ensureCapability()) return
    if (!upload.consentConfirmed) {
        mutableUploadUiState.update {
            it.copy(isSubmitting = false, error = PhotoUploadError.CONSENT_REQUIRED)
        }
        return
    }
    val assets = state.value.localAssets
    // An empty selection counts as not ready.
    if (assets.isEmpty() || !assets.all(::isReadyForUpload)) {
        mutableUploadUiState.update {
            it.copy(isSubmitting = false, error = PhotoUploadError.MEDIA_NOT_READY)
        }
        return
    }
    mutableUploadUiState.update { it.copy(isSubmitting = true, error = null) }
    applyUploadResult(
        albumUploads.start(
            AlbumUploadStartRequest(
                selectionId = selection.id,
                assets = assets,
                consentConfirmed = true,
                origin = origin,
                originId = originId,
            ),
        ),
    )
}

// Same checks as the album path, except there is no template check and capability is fetched
// first.
private suspend fun startProjectSelection() {
    val target = projectTarget ?: return
    if (!ensureCapability()) return
    val upload = mutableUploadUiState.value
    if (!upload.consentConfirmed) {
        mutableUploadUiState.update { it.copy(isSubmitting = false, error = PhotoUploadError.CONSENT_REQUIRED) }; return
    }
    val assets = state.value.localAssets
    if (assets.isEmpty() || !assets.all(::isReadyForUpload)) {
        mutableUploadUiState.update { it.copy(isSubmitting = false, error = PhotoUploadError.MEDIA_NOT_READY) }
        return
    }
    // The saved operation id is reused if present and non-blank, so a start repeated after
    // recreation sends the same id. Otherwise a new id is created and saved before the request.
    val operationId = savedState.get<String>(
        "project_upload_operation_id",
    )?.takeIf { it.isNotBlank() }?.let(::ClientOperationId) ?: clientOperationIdFactory().also {
        savedState["project_upload_operation_id"] = it.value
    }
    mutableUploadUiState.update { it.copy(isSubmitting = true, error = null) }
    applyProjectUploadResult(
        projectAssetUploads.start(
            ProjectAssetUploadStartRequest(
                projectId = target.projectId,
                expectedRevision = target.expectedRevision,
                selectionId = selection.id,
                assets = assets,
                consentConfirmed = true,
                clientOperationId = operationId,
            ),
        ),
    )
}
// Cancels the observed upload when it belongs to this project and selection and is QUEUED or
// PROCESSING. Otherwise it cancels the pending batch id, if any. The saved operation id is left to
// the observer.
suspend fun cancelProjectUpload() {
    val target = projectTarget ?: return
    val upload = mutableUploadUiState.value.projectUpload
    if (upload?.projectId == target.projectId &&
        upload.selectionId == selection.id &&
        upload.status in setOf(
            ProjectAssetUploadStatus.QUEUED,
            ProjectAssetUploadStatus.PROCESSING,
        )
    ) {
        projectAssetUploads.cancel(upload.batchId)
        pendingProjectBatchId = null
        return
    }
    val pending = pendingProjectBatchId ?: return
    projectAssetUploads.cancel(pending)
    pendingProjectBatchId = null
}
// Only submission flags and errors change here; the upload itself arrives through the observer
// started in `init`.
private fun applyUploadResult(result: CreationResult<*>) {
mutableUploadUiState.update { state ->
    when (result) {
        is CreationResult.Success ->
            state.copy(isSubmitting = false, error = null)
        is CreationResult.Failure ->
            state.copy(isSubmitting = false, error = result.reason.toPhotoUploadError())
    }
}
}
private fun applyProjectUploadResult(result: CreationResult<ProjectAssetUploadReceipt>) {
if (result is CreationResult.Success) {
    // Recorded so a later null observation is ignored and `cancelProjectUpload` can still reach
    // the batch.
    pendingProjectBatchId = result.value.batchId
}
mutableUploadUiState.update { state ->
    when (result) {
        is CreationResult.Success ->
            state.copy(isSubmitting = false, error = null)
        is CreationResult.Failure ->
            state.copy(isSubmitting = false, error = result.reason.toPhotoUploadError())
    }
}
}

// Without a capability repository uploads are allowed. A failed fetch maps to UNAVAILABLE, which
// blocks. Each call fetches again and stores the resulting gate.
private suspend fun ensureCapability(): Boolean {
val repository = capabilityRepository ?: return true
val gate = when (val result = repository.fetch()) {
    is CreationResult.Success -> result.value.toPhotoCapabilityGate()
    is CreationResult.Failure -> PhotoCapabilityGate.UNAVAILABLE
}
mutableUploadUiState.update {
    it.copy(
        capabilityGate = gate,
        error = when (gate) {
            // An allowed gate clears only a CAPABILITY_BLOCKED error and keeps any other.
            PhotoCapabilityGate.ALLOWED -> it.error.takeUnless { error ->
                error == PhotoUploadError.CAPABILITY_BLOCKED
            }
            else -> PhotoUploadError.CAPABILITY_BLOCKED
        },
    )
}
return gate == PhotoCapabilityGate.ALLOWED
}
// `resolving` is true from the start of the command until it finishes or throws.
private fun launchSelectionCommand(command: suspend () -> Unit) {
commandScope.launch {
    mutableResolving.value = true
    try {
        command()
    } finally {
        mutableResolving.value = false
    }
}
}
}

/** The route's upload target: an album selection, or a template when the route names one. */
internal data class UploadOrigin(
    val origin: AlbumUploadOrigin,
    val originId: String?,
    val error: PhotoUploadError?,
)

/** The project that a "photo/project/{projectId}/{expectedRevision}" route adds material to. */
internal data class ProjectUploadTarget(
    val projectId: ProjectId,
    val expectedRevision: Long,
)

/**
 * Keys shared by navigation arguments and saved state. SELECTION_ARG is also written back after a
 * selection is created.
 */
private const val SELECTION_ARG = "selectionId"
private const val TEMPLATE_ARG = "templateId"
private const val PROJECT_ARG = "projectId"
private const val REVISION_ARG = "expectedRevision"

/**
 * Opens the selection named by the route (or kept in saved state), else creates one and keeps its
 * id, so a recreated screen reopens the same selection.
 */
private fun resolvePhotoSelection(
    library: PhotoLibrary,
    savedStateHandle: SavedStateHandle,
): PhotoSelection {
    // A blank saved id is treated as absent, which leads to creating a new selection.
    val saved = savedStateHandle.get<String>(SELECTION_ARG)?.takeIf { it.isNotBlank() }
    return saved?.let { library.openSelection(PhotoSelectionId(it)) }
        ?: library.createSelection().also { savedStateHandle[SELECTION_ARG] = it.id.value }
}

/** A template route uploads for that template; a blank template id is refused. */
private fun resolveUploadOrigin(savedStateHandle: SavedStateHandle, selectionId: PhotoSelectionId): UploadOrigin {
    // Key presence, not its value, selects the template path. A present key with a null or blank
    // value still yields TEMPLATE, with INVALID_TEMPLATE_ID.
    if (!savedStateHandle.contains(TEMPLATE_ARG)) {
        return UploadOrigin(AlbumUploadOrigin.ALBUM_SELECTION, selectionId.value, null)
    }
    val templateId = savedStateHandle.get<Any?>(TEMPLATE_ARG)?.toString()?.takeIf { it.isNotBlank() }
        ?: return UploadOrigin(AlbumUploadOrigin.TEMPLATE, null, PhotoUploadError.INVALID_TEMPLATE_ID)
    return UploadOrigin(AlbumUploadOrigin.TEMPLATE, templateId, null)
}

/** Null unless the route names a project and a revision of at least 1. */
private fun resolveProjectUploadTarget(savedStateHandle: SavedStateHandle): ProjectUploadTarget? {
    // Values are read through `toString`, so string and numeric arguments both work. Example: "7"
    // gives revision 7, while "0" or "abc" give null and the screen falls back to the album path.
    val projectId = savedStateHandle.get<Any?>(PROJECT_ARG)?.toString()?.takeIf { it.isNotBlank() } ?: return null
    val revision = savedStateHandle.get<Any?>(REVISION_ARG)?.toString()?.toLongOrNull()?.takeIf { it >= 1L }
        ?: return null
    return ProjectUploadTarget(ProjectId(projectId), revision)
}

/** Saved on the device and not waiting for a Motion Photo review. */
private fun isReadyForUpload(asset: LocalAsset): Boolean =
    asset.importState == LocalAssetImportState.READY &&
        asset.motionPhotoState != MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED
