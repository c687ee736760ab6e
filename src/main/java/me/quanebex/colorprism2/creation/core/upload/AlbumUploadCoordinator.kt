/*
 * Turns photo selections into persisted upload batches and reports their progress as public upload
 * states. start checks consent, origin and media, reuses the latest active batch when origin,
 * policy, purposes and assets all match, and otherwise saves a new QUEUED checkpoint before
 * passing its id to the scheduler. retry and recover hand stored batch ids back to the scheduler.
 * listReadySelections and observe read checkpoints from the store and map internal statuses to
 * public ones. The checkpoint store is the shared state behind every path, and a checkpoint is
 * always saved before its id reaches the scheduler.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState
import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.api.AlbumUploadReceipt
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.creationContext
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetStatus as PublicAssetStatus
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

class AlbumUploadCoordinator(
    private val store: AlbumUploadCheckpointStore,
    private val scheduler: AlbumUploadScheduler,
    private val batchIdFactory: AlbumUploadBatchIdFactory,
    private val clock: AlbumUploadClock,
) : AlbumUploadRepository {
    override suspend fun listReadySelections(
        limit: Int,
    ): CreationResult<List<AlbumUploadState>> {
        // The limit is clamped, so 0 becomes 1 and 50 becomes 10; the same bound is passed to the
        // store and used by take.
        val boundedLimit = limit.coerceIn(1, 10)
        return try {
            // The sort puts the newest checkpoint first, with the id breaking ties, so distinctBy
            // keeps only the newest batch per selection. A selection whose newest batch is not
            // READY is dropped rather than replaced by an older READY batch. Because filtering
            // happens after the store query, fewer than the limit may be returned.
            val states = store.latestSelections(boundedLimit)
                .sortedWith(
                    compareByDescending { checkpoint: AlbumUploadBatchCheckpoint ->
                        checkpoint.createdAtEpochMillis
                    }.thenByDescending { checkpoint -> checkpoint.id },
                )
                .distinctBy { checkpoint -> checkpoint.selectionId }
                .filter { checkpoint ->
                    checkpoint.origin == AlbumUploadOrigin.ALBUM_SELECTION &&
                        checkpoint.status == AlbumUploadBatchStatus.READY
                }
                .map { checkpoint -> checkpoint.toPublicState() }
                .filter { state -> state.creationContext != null }
                .take(boundedLimit)
            CreationResult.Success(states)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a store
            // failure.
            throw exception
        } catch (exception: Exception) {
            // Any other store error becomes a rejection carrying a retry hint instead of
            // propagating.
            CreationResult.Failure(
                CreationFailure.Rejected(
                    "local_story_index_unavailable",
                    null,
                    "retry",
                ),
            )
        }
    }

    /**
     * Emits null while the selection has no checkpoint.
     */
    override fun observe(selectionId: PhotoSelectionId): Flow<AlbumUploadState?> =
        store.observeLatest(selectionId).map { checkpoint -> checkpoint?.toPublicState() }

    override suspend fun start(
        request: AlbumUploadStartRequest,
    ): CreationResult<AlbumUploadReceipt> {
        // The checks run in this order, so a request failing several of them gets the earliest
        // code, for example consent_required.
        if (!request.consentConfirmed) {
            return rejected("consent_required")
        }
        if (!request.hasValidOrigin()) {
            return rejected("invalid_origin")
        }
        if (request.isValid().not()) {
            return rejected("invalid_media")
        }
        // Only the latest checkpoint for the selection can be reused. READY counts as active, so
        // repeating a completed identical start returns its receipt. A NEEDS_USER_ACTION batch
        // never matches and always leads to a new batch.
        val existing = store.getLatest(request.selectionId)
        // An active batch for the same origin, policy and assets is reused instead of starting a new one.
        if (
            existing != null &&
            existing.status.isActive() &&
            existing.origin == request.origin &&
            existing.originId == request.originId &&
            existing.policyVersion == request.policyVersion &&
            existing.purposes == request.purposes &&
            existing.assets.map { asset -> listOf(asset.localAssetId, asset.sha256, asset.mimeType, asset.sizeBytes.toString()) } ==
            request.assets
                .sortedBy { asset -> asset.selectionOrder }
                .map { asset -> listOf(asset.id, asset.sha256, asset.mimeType?.lowercase(), asset.sizeBytes.toString()) }
        ) {
            // Stored assets are kept in selection order with lowercased MIME types, so the request
            // is sorted and lowercased the same way before the lists are compared. A reused batch
            // is not scheduled again.
            return CreationResult.Success(existing.toReceipt())
        }
        // As an example, if the clock reads 1000 and the previous batch was created at 1000, the
        // new batch gets 1001.
        val checkpoint = AlbumUploadBatchCheckpoint(
            id = batchIdFactory.create(),
            selectionId = request.selectionId,
            policyVersion = request.policyVersion,
            purposes = request.purposes,
            status = AlbumUploadBatchStatus.QUEUED,
            sessionId = null,
            consentGrantId = null,
            assets = request.assets
                .sortedBy { asset -> asset.selectionOrder }
                .map { asset -> asset.toCheckpoint() },
            failureCode = null,
            // The new batch must sort strictly after the previous one for this selection.
            createdAtEpochMillis = maxOf(clock.now(), (existing?.createdAtEpochMillis ?: 0L) + 1L),
            origin = request.origin,
            originId = request.originId,
        )
        // Saving comes before scheduling, so the scheduled id already has a stored checkpoint.
        store.save(checkpoint)
        scheduler.schedule(checkpoint.id)
        return CreationResult.Success(checkpoint.toReceipt())
    }

    override suspend fun retry(
        batchId: String,
    ): CreationResult<AlbumUploadReceipt> {
        // An unknown batch id is rejected instead of creating a batch.
        val checkpoint = store.get(batchId) ?: return rejected("upload_batch_not_found")
        return when (checkpoint.status) {
            // Unfinished batches are scheduled again, so the scheduler can receive the same id
            // more than once.
            AlbumUploadBatchStatus.QUEUED,
            AlbumUploadBatchStatus.PROCESSING,
            -> {
                scheduler.schedule(checkpoint.id)
                CreationResult.Success(checkpoint.toReceipt())
            }
            // A finished batch is returned as is, with no new scheduling.
            AlbumUploadBatchStatus.READY ->
                CreationResult.Success(checkpoint.toReceipt())
            // A batch needing user action cannot be retried; the caller must call start again.
            AlbumUploadBatchStatus.NEEDS_USER_ACTION ->
                rejected("new_start_required")
        }
    }

    /**
     * Schedules every id the store reports as recoverable and returns how many there were, for
     * example 3 ids lead to 3 schedule calls and a return value of 3.
     */
    suspend fun recover(): Int {
        val ids = store.recoverableBatchIds()
        ids.forEach(scheduler::schedule)
        return ids.size
    }

    private fun AlbumUploadStartRequest.isValid(): Boolean {
        // Accepts 1 to 70 assets, rejects duplicate ids, and requires distinct selection orders,
        // which makes the later sort by selectionOrder unambiguous.
        if (assets.isEmpty() || assets.size > 70) return false
        if (assets.map { it.id }.toSet().size != assets.size) return false
        if (assets.map { it.selectionOrder }.toSet().size != assets.size) return false
        return assets.all { asset -> asset.isValid() }
    }

    private fun AlbumUploadStartRequest.hasValidOrigin(): Boolean {
        // An originId with surrounding whitespace, such as " abc", fails because it differs from
        // its trimmed form.
        if (
            selectionId.value.isBlank() ||
            originId.isBlank() ||
            originId != originId.trim()
        ) {
            return false
        }
        return when (origin) {
            // An album selection must name itself as its origin, while a template origin accepts
            // any non-blank id.
            AlbumUploadOrigin.ALBUM_SELECTION -> originId == selectionId.value
            AlbumUploadOrigin.TEMPLATE -> true
        }
    }

    /**
     * Missing MIME type, digest or size rejects the asset. The MIME type is lowercased, so
     * "IMAGE/JPEG" passes, but the digest is not, so uppercase hex fails. A video/mp4 asset marked
     * IMAGE fails the prefix check, and a zero-byte file fails the size range.
     */
    private fun LocalAsset.isValid(): Boolean {
        val mime = mimeType?.lowercase() ?: return false
        val digest = sha256 ?: return false
        val size = sizeBytes ?: return false
        val limit = when (kind) {
            SelectedMediaKind.IMAGE -> MAX_IMAGE_BYTES
            SelectedMediaKind.VIDEO -> MAX_VIDEO_BYTES
            SelectedMediaKind.UNKNOWN -> return false
        }
        return importState == LocalAssetImportState.READY &&
            motionPhotoState != MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED &&
            mime in ALLOWED_MIME_TYPES &&
            mime.startsWith(kind.mimePrefix()) &&
            digest.matches(SHA_256_PATTERN) &&
            size in 1..limit
    }

    private fun SelectedMediaKind.mimePrefix(): String =
        when (this) {
            SelectedMediaKind.IMAGE -> "image/"
            SelectedMediaKind.VIDEO -> "video/"
            // UNKNOWN is never reached from isValid, which returns false first.
            SelectedMediaKind.UNKNOWN -> ""
        }

    /**
     * In start this runs only after isValid has confirmed that mimeType, sha256 and sizeBytes are
     * non-null, so requireNotNull does not throw there.
     */
    private fun LocalAsset.toCheckpoint(): AlbumUploadAssetCheckpoint =
        AlbumUploadAssetCheckpoint(
            localAssetId = id,
            displayName = displayName,
            mimeType = requireNotNull(mimeType).lowercase(),
            sha256 = requireNotNull(sha256),
            sizeBytes = requireNotNull(sizeBytes),
            status = AlbumUploadAssetStatus.QUEUED,
        )

    private fun AlbumUploadBatchStatus.isActive(): Boolean =
        this == AlbumUploadBatchStatus.QUEUED ||
            this == AlbumUploadBatchStatus.PROCESSING ||
            this == AlbumUploadBatchStatus.READY

    private fun AlbumUploadBatchCheckpoint.toReceipt(): AlbumUploadReceipt =
        AlbumUploadReceipt(batchId = id, status = status.toPublicStatus())

    /**
     * The asset status is mapped one to one, and ingestJobId is wrapped in JobId only when
     * present.
     */
    private fun AlbumUploadBatchCheckpoint.toPublicState(): AlbumUploadState =
        AlbumUploadState(
            batchId = id,
            selectionId = selectionId,
            sessionId = sessionId,
            sessionVersion = sessionVersion,
            consentGrantId = consentGrantId,
            status = status.toPublicStatus(),
            assets = assets.map { asset ->
                AlbumUploadAssetState(
                    localAssetId = asset.localAssetId,
                    status = when (asset.status) {
                        AlbumUploadAssetStatus.QUEUED -> PublicAssetStatus.QUEUED
                        AlbumUploadAssetStatus.UPLOADING -> PublicAssetStatus.UPLOADING
                        AlbumUploadAssetStatus.INGESTING -> PublicAssetStatus.INGESTING
                        AlbumUploadAssetStatus.READY -> PublicAssetStatus.READY
                        AlbumUploadAssetStatus.NEEDS_USER_ACTION ->
                            PublicAssetStatus.NEEDS_USER_ACTION
                    },
                    serverAssetId = asset.serverAssetId,
                    ingestJobId = asset.ingestJobId?.let(::JobId),
                    failureCode = asset.failureCode,
                    sourceSha256 = asset.sha256,
                )
            },
            failureCode = failureCode,
            origin = origin,
            originId = originId,
        )

    private fun AlbumUploadBatchStatus.toPublicStatus(): AlbumUploadStatus =
        when (this) {
            AlbumUploadBatchStatus.QUEUED -> AlbumUploadStatus.QUEUED
            AlbumUploadBatchStatus.PROCESSING -> AlbumUploadStatus.PROCESSING
            AlbumUploadBatchStatus.READY -> AlbumUploadStatus.READY
            AlbumUploadBatchStatus.NEEDS_USER_ACTION -> AlbumUploadStatus.NEEDS_USER_ACTION
        }

    private fun rejected(code: String): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected(code, null, null))

    private companion object {
        // Only lowercase hex with exactly 64 characters matches.
        val SHA_256_PATTERN = Regex("[0-9a-f]{64}")
        val ALLOWED_MIME_TYPES = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/heic",
            "image/heif",
            "video/mp4",
            "video/quicktime",
        )
        // The image limit is 26,214,400 bytes and the video limit is 209,715,200 bytes.
        const val MAX_IMAGE_BYTES = 25L * 1024L * 1024L
        const val MAX_VIDEO_BYTES = 200L * 1024L * 1024L
    }
}
