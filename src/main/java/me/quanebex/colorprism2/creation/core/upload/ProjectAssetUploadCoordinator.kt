/*
 * Creates, retries, cancels, recovers and observes upload batches of local media for a project,
 * storing each batch as a checkpoint and passing its id to a scheduler for processing. A start
 * validates the request and freezes the assets in selection order into item checkpoints. It then
 * resolves idempotency by client operation id before it creates a batch, which happens only when
 * the project has no active batch. Retry, cancel and recover act on stored batches by id. Observe
 * and the receipts turn stored batch and item statuses into public ones, adding a BINDING phase
 * while processing.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadReceipt
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

class ProjectAssetUploadCoordinator(
    private val store: ProjectAssetUploadCheckpointStore,
    private val scheduler: ProjectAssetUploadScheduler,
    private val batchIdFactory: ProjectAssetUploadBatchIdFactory,
    private val clock: ProjectAssetUploadClock,
) : ProjectAssetUploadRepository {
    /**
     * Emits null while the store holds no batch for the project; otherwise each stored checkpoint
     * is mapped to public state on every emission.
     */
    override fun observe(projectId: ProjectId): Flow<ProjectAssetUploadState?> =
        store.observeLatest(projectId).map { it?.toPublicState() }

    override suspend fun start(
        request: ProjectAssetUploadStartRequest,
    ): CreationResult<ProjectAssetUploadReceipt> {
        // Validation runs before any store lookup, so a malformed request gets a rejection code
        // and never an idempotency or in-progress conflict.
        validate(request)?.let { return rejected(it) }
        // Sorting by selectionOrder fixes the item order, so the list equality in matches is
        // stable for the same selection. The requireNotNull calls in toProjectCheckpoint rely on
        // isUploadable having already rejected null mime, hash and size.
        val frozenAssets = request.assets
            .sortedBy(LocalAsset::selectionOrder)
            .map { it.toProjectCheckpoint() }
        // This check comes before the active-project check, so repeating the start of the batch
        // that is still in progress returns its receipt instead of project_upload_in_progress.
        store.getByClientOperationId(request.clientOperationId)?.let { existing ->
            return if (existing.matches(request, frozenAssets)) {
                CreationResult.Success(existing.toReceipt())
            } else {
                CreationResult.Failure(CreationFailure.Conflict("idempotency_conflict", null))
            }
        }
        // Reached only for a new operation id, so any active batch for the project belongs to a
        // different start.
        store.getActiveForProject(request.projectId)?.let {
            return CreationResult.Failure(CreationFailure.Conflict("project_upload_in_progress", null))
        }
        // Both revisions start at the expected revision, and the status starts at QUEUED with no
        // failure and no consent grant.
        val batch = ProjectAssetUploadBatchCheckpoint(
            id = batchIdFactory.create(),
            clientOperationId = request.clientOperationId,
            projectId = request.projectId,
            selectionId = request.selectionId,
            initialRevision = request.expectedRevision,
            currentRevision = request.expectedRevision,
            policyVersion = request.policyVersion,
            purposes = request.purposes,
            status = ProjectAssetUploadBatchStatus.QUEUED,
            failureCode = null,
            assets = frozenAssets,
            consentGrantId = null,
            createdAtEpochMillis = clock.now(),
        )
        // The store decides atomically; the batch is scheduled only after it was actually created.
        if (store.createIfNoActive(batch)) {
            scheduler.schedule(batch.id)
            return CreationResult.Success(batch.toReceipt())
        }
        // Another start may have won the race; resolve against what was stored.
        store.getByClientOperationId(request.clientOperationId)?.let { concurrent ->
            return if (concurrent.matches(request, frozenAssets)) {
                CreationResult.Success(concurrent.toReceipt())
            } else {
                CreationResult.Failure(CreationFailure.Conflict("idempotency_conflict", null))
            }
        }
        // Either the winning writer used a different operation id, or the stored record cannot be
        // found by this id.
        return CreationResult.Failure(CreationFailure.Conflict("project_upload_in_progress", null))
    }

    override suspend fun retry(batchId: String): CreationResult<ProjectAssetUploadReceipt> {
        // READY and CANCELED return their receipt unchanged, and NEEDS_USER_ACTION is refused.
        // QUEUED and PROCESSING are scheduled again on every call, so the scheduler can receive an
        // id it already holds.
        val batch = store.get(batchId) ?: return rejected("upload_batch_not_found")
        return when (batch.status) {
            ProjectAssetUploadBatchStatus.READY,
            ProjectAssetUploadBatchStatus.CANCELED,
            -> CreationResult.Success(batch.toReceipt())
            ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION -> rejected("new_start_required")
            ProjectAssetUploadBatchStatus.QUEUED,
            ProjectAssetUploadBatchStatus.PROCESSING,
            -> {
                scheduler.schedule(batch.id)
                CreationResult.Success(batch.toReceipt())
            }
        }
    }

    override suspend fun cancel(batchId: String): CreationResult<ProjectAssetUploadReceipt> {
        val batch = store.get(batchId) ?: return rejected("upload_batch_not_found")
        // Finished batches return success without touching the store, so repeated cancels succeed.
        // Other statuses, NEEDS_USER_ACTION included, go to store.cancel, and a null result there
        // is reported as not found.
        if (batch.status == ProjectAssetUploadBatchStatus.READY ||
            batch.status == ProjectAssetUploadBatchStatus.CANCELED
        ) {
            return CreationResult.Success(batch.toReceipt())
        }
        return store.cancel(batchId)?.let { CreationResult.Success(it.toReceipt()) }
            ?: rejected("upload_batch_not_found")
    }

    /**
     * Returns how many batch ids were handed to the scheduler, which is zero when the store
     * reports none.
     */
    suspend fun recover(): Int {
        val ids = store.recoverableBatchIds()
        ids.forEach(scheduler::schedule)
        return ids.size
    }

    private fun validate(request: ProjectAssetUploadStartRequest): String? {
        // The first matching rule decides the code; for example, a request without consent and
        // with a blank project id gets consent_required. Ids and the policy version with
        // surrounding whitespace are rejected rather than trimmed.
        return when {
            !request.consentConfirmed -> "consent_required"
            request.projectId.value.isBlank() ||
                request.projectId.value != request.projectId.value.trim() -> "invalid_project"
            request.expectedRevision < 1 -> "invalid_revision"
            request.clientOperationId.value.isBlank() ||
                request.clientOperationId.value != request.clientOperationId.value.trim() -> "invalid_operation"
            request.selectionId.value.isBlank() ||
                request.selectionId.value != request.selectionId.value.trim() -> "invalid_media"
            request.policyVersion.isBlank() ||
                request.policyVersion != request.policyVersion.trim() ||
                request.purposes.isEmpty() ||
                request.purposes.distinct().size != request.purposes.size -> "invalid_consent"
            request.purposes.any { it !in ALLOWED_PURPOSES } -> "invalid_consent"
            // The limit is inclusive: 70 assets pass and 71 fail.
            request.assets.isEmpty() || request.assets.size > 70 -> "invalid_media"
            request.assets.map(LocalAsset::id).toSet().size != request.assets.size -> "invalid_media"
            // Unique selection orders keep the sort in start well defined.
            request.assets.map(LocalAsset::selectionOrder).toSet().size != request.assets.size -> "invalid_media"
            request.assets.any { !it.isUploadable() } -> "invalid_media"
            else -> null
        }
    }

    private fun LocalAsset.isUploadable(): Boolean {
        // The MIME type is lowercased before the checks, so IMAGE/JPEG passes, but the hash is not
        // lowercased, so uppercase hex fails the pattern.
        val mime = mimeType?.lowercase() ?: return false
        val hash = sha256 ?: return false
        val size = sizeBytes ?: return false
        val maxSize = when (kind) {
            SelectedMediaKind.IMAGE -> MAX_IMAGE_BYTES
            SelectedMediaKind.VIDEO -> MAX_VIDEO_BYTES
            SelectedMediaKind.UNKNOWN -> return false
        }
        // The prefix check ties kind to MIME, so an IMAGE asset with video/mp4 is rejected even
        // though video/mp4 is allowed.
        val mimePrefix = when (kind) {
            SelectedMediaKind.IMAGE -> "image/"
            SelectedMediaKind.VIDEO -> "video/"
            SelectedMediaKind.UNKNOWN -> return false
        }
        return importState == LocalAssetImportState.READY &&
            motionPhotoState != MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED &&
            mime in ALLOWED_MIME_TYPES &&
            mime.startsWith(mimePrefix) &&
            SHA_256_PATTERN.matches(hash) &&
            size in 1..maxSize &&
            displayName.isNotBlank()
    }

    /**
     * Only called after validation, so the non-null assertions hold. The lowercased MIME keeps
     * later matches comparisons consistent.
     */
    private fun LocalAsset.toProjectCheckpoint(): ProjectAssetUploadItemCheckpoint =
        ProjectAssetUploadItemCheckpoint(
            localAssetId = id,
            displayName = displayName,
            mimeType = requireNotNull(mimeType).lowercase(),
            sha256 = requireNotNull(sha256),
            sizeBytes = requireNotNull(sizeBytes),
            status = ProjectAssetUploadItemStatus.QUEUED,
        )

    private fun ProjectAssetUploadBatchCheckpoint.matches(
        request: ProjectAssetUploadStartRequest,
        frozenAssets: List<ProjectAssetUploadItemCheckpoint>,
    ): Boolean =
        projectId == request.projectId &&
            selectionId == request.selectionId &&
            initialRevision == request.expectedRevision &&
            policyVersion == request.policyVersion &&
            purposes == request.purposes &&
            assets.map { it.frozenFacts() } == frozenAssets.map { it.frozenFacts() }

    // Facts of an item that must not change between idempotent starts.
    private fun ProjectAssetUploadItemCheckpoint.frozenFacts(): List<String> =
        listOf(localAssetId.value, displayName, mimeType, sha256, sizeBytes.toString())

    /**
     * The receipt carries the derived status, so it can read BINDING.
     */
    private fun ProjectAssetUploadBatchCheckpoint.toReceipt(): ProjectAssetUploadReceipt =
        ProjectAssetUploadReceipt(
            batchId = id,
            clientOperationId = clientOperationId,
            status = publicStatus(),
        )

    private fun ProjectAssetUploadBatchCheckpoint.toPublicState(): ProjectAssetUploadState =
        ProjectAssetUploadState(
            batchId = id,
            clientOperationId = clientOperationId,
            projectId = projectId,
            selectionId = selectionId,
            initialRevision = initialRevision,
            currentRevision = currentRevision,
            status = publicStatus(),
            assets = assets.map { item ->
                ProjectAssetUploadItemState(
                    localAssetId = item.localAssetId,
                    status = when (item.status) {
                        // Maps each internal item status to the API status of the same name.
                        ProjectAssetUploadItemStatus.QUEUED -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.QUEUED
                        ProjectAssetUploadItemStatus.UPLOADING -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.UPLOADING
                        ProjectAssetUploadItemStatus.INGESTING -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.INGESTING
                        ProjectAssetUploadItemStatus.READY -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.READY
                        ProjectAssetUploadItemStatus.BINDING -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.BINDING
                        ProjectAssetUploadItemStatus.BOUND -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.BOUND
                        ProjectAssetUploadItemStatus.NEEDS_USER_ACTION -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.NEEDS_USER_ACTION
                        ProjectAssetUploadItemStatus.UNKNOWN -> me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus.UNKNOWN
                    },
                    serverAssetId = item.serverAssetId?.let(::ProjectAssetId),
                    ingestJobId = item.ingestJobId?.let(::JobId),
                    failureCode = item.failureCode,
                    sourceSha256 = item.sha256,
                )
            },
            failureCode = failureCode,
        )

    private fun ProjectAssetUploadBatchStatus.toPublicStatus(): ProjectAssetUploadStatus =
        when (this) {
            ProjectAssetUploadBatchStatus.QUEUED -> ProjectAssetUploadStatus.QUEUED
            ProjectAssetUploadBatchStatus.PROCESSING -> ProjectAssetUploadStatus.PROCESSING
            ProjectAssetUploadBatchStatus.READY -> ProjectAssetUploadStatus.READY
            ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION -> ProjectAssetUploadStatus.NEEDS_USER_ACTION
            ProjectAssetUploadBatchStatus.CANCELED -> ProjectAssetUploadStatus.CANCELED
        }

    /**
     * A PROCESSING batch with any item in BINDING or BOUND reports BINDING. For example, three
     * items in READY, BINDING and QUEUED give BINDING, while three READY items give PROCESSING.
     */
    private fun ProjectAssetUploadBatchCheckpoint.publicStatus(): ProjectAssetUploadStatus =
        if (status == ProjectAssetUploadBatchStatus.PROCESSING &&
            assets.any {
                it.status == ProjectAssetUploadItemStatus.BINDING ||
                    it.status == ProjectAssetUploadItemStatus.BOUND
            }
        ) {
            ProjectAssetUploadStatus.BINDING
        } else {
            status.toPublicStatus()
        }

    /**
     * Both optional fields of the rejection are left null; only the code is set.
     */
    private fun rejected(code: String): CreationResult<ProjectAssetUploadReceipt> =
        CreationResult.Failure(CreationFailure.Rejected(code, null, null))

    private companion object {
        // Regex.matches needs the whole string to match, so exactly 64 lowercase hex characters.
        val SHA_256_PATTERN = Regex("[0-9a-f]{64}")
        val ALLOWED_PURPOSES = setOf(
            "story_understanding",
            "preview_generation",
            "final_generation",
        )
        val ALLOWED_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/heic",
            "image/heif",
            "video/mp4",
            "video/quicktime",
        )
        // 26,214,400 bytes.
        const val MAX_IMAGE_BYTES: Long = 25L * 1024L * 1024L
        // 209,715,200 bytes.
        const val MAX_VIDEO_BYTES: Long = 200L * 1024L * 1024L
    }
}
