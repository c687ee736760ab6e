/*
 * Imports user-selected media into private storage and tracks each item's import state in a
 * ledger, recording the outcome of every step as a state rather than throwing. Every public method
 * holds one mutex for its whole body, so ledger reads, store changes and state writes from
 * different calls never interleave. Data moves from copySource, which opens the source, to
 * copyOpenedSource, which stages and commits a private copy, then through size and hash checks and
 * image validation, to asReady, which marks the record READY and may derive a motion photo video
 * from JPEG images. recover re-walks the ledger after an interruption and moves each record to a
 * settled state. Most public methods return a snapshot of all assets ordered by selectionOrder.
 */
package me.quanebex.colorprism2.photo.core

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.SelectedMedia
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

/**
 * When no motion photo store is passed, privateStore is used if it also implements
 * MotionPhotoPrivateStore; otherwise the value is null and every motion photo step is skipped or
 * falls back.
 */
class LocalAssetImporter(
    private val contentSource: LocalAssetContentSource,
    internal val privateStore: LocalAssetPrivateStore,
    private val ledger: LocalAssetLedger,
    private val idGenerator: LocalAssetIdGenerator,
    private val motionPhotoStore: MotionPhotoPrivateStore? = privateStore as? MotionPhotoPrivateStore,
    private val copyValidator: LocalAssetCopyValidator,
) {
    /**
     * kotlinx Mutex is not reentrant, so private helpers called while it is held must never call a
     * public method of this class.
     */
    private val mutex = Mutex()

    suspend fun import(selectedMedia: List<SelectedMedia>): List<LocalAsset> = mutex.withLock {
        // New items continue after the highest existing order: orders 0, 1 and 4 give 5, and an
        // empty ledger gives 0.
        val nextSelectionOrder = ledger.list()
            .maxOfOrNull { record -> record.asset.selectionOrder }
            ?.plus(1) ?: 0
        // Each item gets a fresh id and order nextSelectionOrder + index, so three items after
        // order 4 receive 5, 6 and 7.
        val pendingRecords = selectedMedia.mapIndexed { index, media ->
            LocalAssetImportRecord(
                asset = LocalAsset(
                    id = idGenerator.next(),
                    selectionOrder = nextSelectionOrder + index,
                    displayName = media.displayName,
                    kind = media.kind,
                    importState = LocalAssetImportState.PENDING,
                    mimeType = media.mimeType,
                ),
                sourceUri = media.sourceUri,
            )
        }

        // Records are stored as PENDING before any copying, so an interruption leaves them visible
        // to recover.
        ledger.insertAll(pendingRecords)
        // Items are copied one at a time; a failed copy only sets that record's state, and the
        // remaining items still get copied.
        pendingRecords.forEach { record -> copySource(record) }
        snapshot()
    }

    suspend fun recover(): List<LocalAsset> = mutex.withLock {
        ledger.list().forEach { record ->
            when (record.asset.importState) {
                /**
                 * COPYING after a restart means the copy was interrupted partway.
                 */
                LocalAssetImportState.COPYING -> recoverInterruptedCopy(record)
                LocalAssetImportState.PENDING -> recoverPendingCopy(record)
                LocalAssetImportState.READY -> verifyReadyRecord(record)
                /**
                 * These states wait for the user to retry, reselect or remove, so recovery leaves
                 * them untouched.
                 */
                LocalAssetImportState.FAILED_RETRYABLE,
                LocalAssetImportState.RESELECT_REQUIRED,
                LocalAssetImportState.INVALID_IMAGE -> Unit
            }
        }
        snapshot()
    }

    suspend fun retry(assetId: LocalAssetId): List<LocalAsset> = mutex.withLock {
        // An unknown id throws IllegalStateException rather than returning a snapshot.
        val record = checkNotNull(ledger.find(assetId)) { "No local asset record exists for the requested id" }
        when (record.asset.importState) {
            LocalAssetImportState.PENDING,
            LocalAssetImportState.FAILED_RETRYABLE -> {
                // Leftover staged, committed and video copies are dropped so the new copy starts
                // empty. The record is reset with completedCopy null, and withState then keeps the
                // asset's old hash and size until a later step overwrites them.
                privateStore.discardTemporary(assetId)
                privateStore.discardCompleted(assetId)
                motionPhotoStore?.discardMotionPhoto(assetId)
                copySource(record.withState(LocalAssetImportState.PENDING, completedCopy = null))
            }
            // These states are not retried; the call just returns the current snapshot.
            LocalAssetImportState.COPYING,
            LocalAssetImportState.READY,
            LocalAssetImportState.RESELECT_REQUIRED,
            LocalAssetImportState.INVALID_IMAGE -> Unit
        }
        snapshot()
    }

    suspend fun reselect(
        assetId: LocalAssetId,
        replacement: SelectedMedia,
    ): List<LocalAsset> = mutex.withLock {
        val record = checkNotNull(ledger.find(assetId)) { "No local asset record exists for the requested id" }
        // Reselect works from any state and first drops every stored copy for the id.
        privateStore.discardTemporary(assetId)
        privateStore.discardCompleted(assetId)
        motionPhotoStore?.discardMotionPhoto(assetId)

        // The id and selectionOrder are kept, so the asset stays in the same list position while
        // its source, hash, size, copy and motion photo data are cleared.
        val updated = record.copy(
            asset = record.asset.copy(
                displayName = replacement.displayName,
                kind = replacement.kind,
                importState = LocalAssetImportState.PENDING,
                mimeType = replacement.mimeType,
                sha256 = null,
                sizeBytes = null,
                motionPhotoState = MotionPhotoState.NOT_MOTION_PHOTO,
            ),
            sourceUri = replacement.sourceUri,
            completedCopy = null,
            motionPhotoRelation = null,
        )
        ledger.update(updated)
        copySource(updated)
        snapshot()
    }

    suspend fun remove(assetId: LocalAssetId): List<LocalAsset> = mutex.withLock {
        // Removing an unknown id does nothing and still returns the snapshot.
        if (ledger.find(assetId) != null) {
            privateStore.discardTemporary(assetId)
            privateStore.discardCompleted(assetId)
            motionPhotoStore?.discardMotionPhoto(assetId)
            ledger.delete(assetId)
        }
        snapshot()
    }

    /**
     * Gives a stream only for a READY record whose ledger copy equals the copy the store reports
     * as completed. The stream is opened under the lock but read after this method returns.
     */
    suspend fun openPrivateCopy(assetId: LocalAssetId): InputStream? = mutex.withLock {
        val record = ledger.find(assetId) ?: return@withLock null
        if (record.asset.importState != LocalAssetImportState.READY) return@withLock null
        val expectedCopy = record.completedCopy ?: return@withLock null
        val currentCopy = (privateStore.inspect(assetId) as? PrivateCopyState.Completed)?.copy
            ?: return@withLock null
        if (currentCopy != expectedCopy) return@withLock null
        privateStore.openCompleted(expectedCopy)
    }

    suspend fun openReadyCopy(assetId: LocalAssetId): ReadyLocalAssetCopy? = mutex.withLock {
        val record = ledger.find(assetId) ?: return@withLock null
        if (record.asset.importState != LocalAssetImportState.READY) return@withLock null
        val expectedCopy = record.completedCopy ?: return@withLock null
        val currentCopy = (privateStore.inspect(assetId) as? PrivateCopyState.Completed)?.copy
            ?: return@withLock null
        if (currentCopy != expectedCopy) return@withLock null
        // The returned object holds the copy checked here; it is read later, outside the lock.
        ImportedReadyLocalAssetCopy(this, expectedCopy, record)
    }

    suspend fun openMotionPhotoVideo(assetId: LocalAssetId): InputStream? = mutex.withLock {
        val record = ledger.find(assetId) ?: return@withLock null
        val relation = record.motionPhotoRelation ?: return@withLock null
        // The video is served only when the image is READY and the motion photo state is
        // DYNAMIC_READY.
        if (record.asset.importState != LocalAssetImportState.READY || record.asset.motionPhotoState != MotionPhotoState.DYNAMIC_READY) return@withLock null
        val store = motionPhotoStore ?: return@withLock null
        val currentCopy = (store.inspectMotionPhoto(assetId) as? MotionPhotoCopyState.Completed)?.copy
            ?: return@withLock null
        // The stored video must equal the copy recorded in the relation, so a video replaced or
        // left over from earlier is not served.
        if (currentCopy != relation.dynamicCopy) return@withLock null
        store.openMotionPhoto(relation.dynamicCopy)
    }

    suspend fun confirmMotionPhotoStaticFallback(assetId: LocalAssetId): List<LocalAsset> = mutex.withLock {
        val record = checkNotNull(ledger.find(assetId)) { "No local asset record exists for the requested id" }
        // Only a pending review becomes accepted; any other state is left as it is without an
        // error. asReady keeps the accepted state, so later re-verification does not ask for
        // review again.
        if (record.asset.motionPhotoState == MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED) {
            ledger.update(
                record.copy(
                    asset = record.asset.copy(motionPhotoState = MotionPhotoState.STATIC_FALLBACK_ACCEPTED),
                ),
            )
        }
        snapshot()
    }

    /**
     * Unlike recoverPendingCopy, this does not recopy: the record becomes PENDING and waits for
     * the next recover or a retry.
     */
    private suspend fun recoverInterruptedCopy(record: LocalAssetImportRecord) {
        when (val state = privateStore.inspect(record.asset.id)) {
            is PrivateCopyState.Completed -> repairFromCompletedCopy(record, state.copy)
            is PrivateCopyState.Temporary -> {
                privateStore.discardTemporary(record.asset.id)
                ledger.update(record.withState(LocalAssetImportState.PENDING))
            }
            PrivateCopyState.Missing -> {
                ledger.update(record.withState(LocalAssetImportState.PENDING))
            }
        }
    }

    private suspend fun recoverPendingCopy(record: LocalAssetImportRecord) {
        when (val state = privateStore.inspect(record.asset.id)) {
            is PrivateCopyState.Completed -> repairFromCompletedCopy(record, state.copy)
            is PrivateCopyState.Temporary -> {
                privateStore.discardTemporary(record.asset.id)
                copySource(record.withState(LocalAssetImportState.PENDING))
            }
            // A PENDING record is copied from its source right away.
            PrivateCopyState.Missing -> copySource(record)
        }
    }

    /**
     * Checks run in a fixed order (storage key, size and hash, image validity, motion video), and
     * the first failure decides the new state.
     */
    private suspend fun verifyReadyRecord(record: LocalAssetImportRecord) {
        val currentCopy = (privateStore.inspect(record.asset.id) as? PrivateCopyState.Completed)?.copy
        // Only the storage keys are compared here; the full copy is compared at the end to decide
        // whether anything needs rewriting.
        if (record.completedCopy == null || currentCopy == null || currentCopy.storageKey != record.completedCopy.storageKey) {
            // The old completedCopy is kept, so the asset keeps its previous hash and size.
            ledger.update(
                record.withState(
                    state = LocalAssetImportState.FAILED_RETRYABLE,
                    completedCopy = record.completedCopy,
                ),
            )
            return
        }
        if (!isReadableAndValid(record.completedCopy)) {
            ledger.update(
                record.withState(
                    state = LocalAssetImportState.FAILED_RETRYABLE,
                    completedCopy = record.completedCopy,
                ),
            )
            return
        }
        if (!isImageValid(record.asset, currentCopy)) {
            // INVALID_IMAGE is skipped by recover and ignored by retry; only reselect or remove
            // change it afterwards.
            ledger.update(
                record.withState(
                    state = LocalAssetImportState.INVALID_IMAGE,
                    completedCopy = currentCopy,
                ),
            )
            return
        }
        // A dynamic motion photo also needs its derived video copy to still be intact.
        if (record.asset.motionPhotoState == MotionPhotoState.DYNAMIC_READY) {
            val relation = record.motionPhotoRelation
            val videoCopy = relation?.dynamicCopy
            val videoState = motionPhotoStore?.inspectMotionPhoto(record.asset.id) as? MotionPhotoCopyState.Completed
            if (relation == null || videoCopy == null || videoState == null || videoState.copy != videoCopy) {
                // The image copy is intact, but a missing or different video marks the record
                // retryable, while its completedCopy stays in the record.
                ledger.update(
                    record.copy(
                        asset = record.asset.copy(
                            importState = LocalAssetImportState.FAILED_RETRYABLE,
                            motionPhotoState = MotionPhotoState.DYNAMIC_DERIVATION_FAILED_RETRYABLE,
                        ),
                    ),
                )
                return
            }
        }
        // When the copy and hash already match, nothing is written. Otherwise asReady rebuilds the
        // record, including a new motion photo derivation.
        if (record.completedCopy == currentCopy && record.asset.sha256 == currentCopy.sha256) return
        ledger.update(asReady(record, currentCopy))
    }

    private suspend fun repairFromCompletedCopy(
        record: LocalAssetImportRecord,
        completedCopy: CompletedPrivateCopy,
    ) {
        // The byte-level check runs before the image validator, so a copy that cannot be read or
        // is corrupt is marked retryable rather than invalid.
        val repaired = when {
            !isReadableAndValid(completedCopy) -> record.withState(
                state = LocalAssetImportState.FAILED_RETRYABLE,
                completedCopy = record.completedCopy,
            )
            !isImageValid(record.asset, completedCopy) -> record.withState(
                state = LocalAssetImportState.INVALID_IMAGE,
                completedCopy = completedCopy,
            )
            else -> asReady(record, completedCopy)
        }
        ledger.update(repaired)
    }

    private suspend fun copySource(record: LocalAssetImportRecord) {
        when (val opened = contentSource.open(record.sourceUri)) {
            // Lost access to the source cannot be fixed by retrying, so the user has to pick the
            // media again.
            LocalAssetSourceOpenResult.AccessRevoked -> {
                ledger.update(record.withState(LocalAssetImportState.RESELECT_REQUIRED))
            }
            LocalAssetSourceOpenResult.TemporarilyUnavailable -> {
                ledger.update(record.withState(LocalAssetImportState.FAILED_RETRYABLE))
            }
            is LocalAssetSourceOpenResult.Opened -> copyOpenedSource(record, opened.input)
        }
    }

    private suspend fun copyOpenedSource(
        record: LocalAssetImportRecord,
        input: InputStream,
    ) {
        // COPYING is written before staging begins, so an interruption during the copy is visible
        // to recover.
        val copying = record.withState(LocalAssetImportState.COPYING)
        ledger.update(copying)

        val completedCopy = try {
            // use closes the source stream even if staging throws; commit runs after the source is
            // closed.
            val temporaryCopy = input.use { sourceInput ->
                privateStore.stage(record.asset.id, sourceInput)
            }
            privateStore.commit(temporaryCopy)
        } catch (_: IOException) {
            ledger.update(copying.withState(LocalAssetImportState.FAILED_RETRYABLE))
            return
        }

        // The committed copy is read back to confirm that its real size and hash match what commit
        // reported.
        if (!isReadableAndValid(completedCopy)) {
            ledger.update(copying.withState(LocalAssetImportState.FAILED_RETRYABLE))
            return
        }
        if (!isImageValid(copying.asset, completedCopy)) {
            // The copy is kept with INVALID_IMAGE, so its hash and size are stored on the asset.
            ledger.update(copying.withState(LocalAssetImportState.INVALID_IMAGE, completedCopy))
            return
        }

        ledger.update(asReady(copying, completedCopy))
    }

    private suspend fun isImageValid(
        asset: LocalAsset,
        completedCopy: CompletedPrivateCopy,
    ): Boolean {
        // Only images go through the validator; other kinds pass once their size and hash check
        // out.
        if (asset.kind != SelectedMediaKind.IMAGE) return true
        // The validator sees the asset with the copy's hash and size, and gets a lambda that opens
        // the copy each time it is called.
        val validationAsset = asset.copy(
            sha256 = completedCopy.sha256,
            sizeBytes = completedCopy.sizeBytes,
        )
        return copyValidator.isValid(validationAsset) {
            privateStore.openCompleted(completedCopy)
        }
    }

    /**
     * Returns false if the copy cannot be opened. It streams the whole file in COPY_BUFFER_SIZE
     * chunks: a 20,000-byte file is read as 8192, 8192 and 3616 bytes, and then read returns -1.
     */
    private suspend fun isReadableAndValid(completedCopy: CompletedPrivateCopy): Boolean {
        val input = privateStore.openCompleted(completedCopy) ?: return false
        val digest = MessageDigest.getInstance("SHA-256")
        var sizeBytes = 0L
        input.use { stream ->
            val buffer = ByteArray(COPY_BUFFER_SIZE)
            while (true) {
                val bytesRead = stream.read(buffer)
                if (bytesRead < 0) break
                digest.update(buffer, 0, bytesRead)
                sizeBytes += bytesRead
            }
        }
        if (sizeBytes != completedCopy.sizeBytes) return false
        // The hex digest is lowercase, so it matches only if the store reports sha256 as lowercase
        // hex.
        return digest.digest().toHex() == completedCopy.sha256
    }

    /**
     * When completedCopy is null, the asset keeps its earlier hash and size instead of clearing
     * them. By default the record's current copy is kept.
     */
    private fun LocalAssetImportRecord.withState(
        state: LocalAssetImportState,
        completedCopy: CompletedPrivateCopy? = this.completedCopy,
    ): LocalAssetImportRecord {
        return copy(
            asset = asset.copy(
                importState = state,
                sha256 = completedCopy?.sha256 ?: asset.sha256,
                sizeBytes = completedCopy?.sizeBytes ?: asset.sizeBytes,
            ),
            completedCopy = completedCopy,
        )
    }

    private suspend fun asReady(
        original: LocalAssetImportRecord,
        completedCopy: CompletedPrivateCopy,
    ): LocalAssetImportRecord {
        // The second copy rebuilds the asset from the original, which resets motionPhotoState,
        // while the record's completedCopy set by withState is kept.
        val readyRecord = original.withState(
            state = LocalAssetImportState.READY,
            completedCopy = completedCopy,
        ).copy(
            asset = original.asset.copy(
                importState = LocalAssetImportState.READY,
                sha256 = completedCopy.sha256,
                sizeBytes = completedCopy.sizeBytes,
                motionPhotoState = MotionPhotoState.NOT_MOTION_PHOTO,
            ),
        )
        // An accepted static fallback is kept and not derived again, and non-images are never
        // motion photos.
        if (original.asset.motionPhotoState == MotionPhotoState.STATIC_FALLBACK_ACCEPTED || original.asset.kind != SelectedMediaKind.IMAGE) return readyRecord.copy(
            asset = readyRecord.asset.copy(
                motionPhotoState = if (original.asset.motionPhotoState == MotionPhotoState.STATIC_FALLBACK_ACCEPTED) MotionPhotoState.STATIC_FALLBACK_ACCEPTED else MotionPhotoState.NOT_MOTION_PHOTO,
            ),
        )
        // Only JPEG images are inspected for an embedded motion photo video.
        val mimeType = original.asset.mimeType?.lowercase(Locale.ROOT)
        // Lowercasing makes "IMAGE/JPEG" match; a null MIME type never matches.
        if (mimeType != JPEG_MIME_TYPE) return readyRecord
        val sourceInput = privateStore.openCompleted(completedCopy) ?: return readyRecord
        // The whole image is loaded into memory, because the deriver takes a byte array.
        val sourceBytes = sourceInput.use { stream -> stream.readBytes() }
        return when (val derivation = MotionPhotoDeriver.derive(sourceBytes)) {
            MotionPhotoDerivationResult.NotMotionPhoto -> readyRecord
            is MotionPhotoDerivationResult.StaticFallback -> readyRecord.copy(asset = readyRecord.asset.copy(motionPhotoState = MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED))
            is MotionPhotoDerivationResult.Dynamic -> {
                // Without a motion photo store the video cannot be kept, so the user is asked to
                // review the static fallback instead.
                val store = motionPhotoStore ?: return readyRecord.copy(asset = readyRecord.asset.copy(motionPhotoState = MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED))
                // The video is staged under the image's asset id from the derived bytes. An
                // IOException leaves the image copy and its hash on the record but marks it
                // retryable with a failed derivation.
                val videoCopy = try { val t=store.stageMotionPhoto(completedCopy.assetId, ByteArrayInputStream(derivation.videoBytes)); store.commitMotionPhoto(t) } catch(_: IOException) { return readyRecord.copy(asset=readyRecord.asset.copy(importState=LocalAssetImportState.FAILED_RETRYABLE, motionPhotoState=MotionPhotoState.DYNAMIC_DERIVATION_FAILED_RETRYABLE)) }
                // The relation records the manifest and video copy that openMotionPhotoVideo and
                // verifyReadyRecord compare against.
                readyRecord.copy(asset=readyRecord.asset.copy(motionPhotoState=MotionPhotoState.DYNAMIC_READY), motionPhotoRelation=MotionPhotoRelation(derivation.manifest, videoCopy))
            }
        }
    }

    /**
     * Ledger order is not relied on; sorting by selectionOrder gives the order the items were
     * selected in.
     */
    private suspend fun snapshot(): List<LocalAsset> = ledger.list()
        .sortedBy { record -> record.asset.selectionOrder }
        .map { record -> record.asset }

    /**
     * Java's %x adds 256 to negative bytes, so -1 gives "ff" and 10 gives "0a", two characters per
     * byte.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }

    private class OpenReadyCopy(
        private val record: LocalAssetImportRecord,
        private val importer: LocalAssetImporter,
        private val revalidatedCopy: CompletedPrivateCopy,
    ) : ReadyLocalAssetCopy {
        /**
         * This returns the record captured when the object was built; it is not read again from
         * the ledger.
         */
        override val asset: LocalAsset
            get() = record.asset
        val kind: SelectedMediaKind
            get() = record.asset.kind
        val mimeType: String?
            get() = record.asset.mimeType

        /**
         * Runs without the importer's lock, so it throws if the copy has since been removed.
         */
        override suspend fun open(): InputStream {
            return importer.privateStore.openCompleted(revalidatedCopy)
                ?: throw IOException("Private asset copy is unavailable")
        }
    }

    private companion object {
        /**
         * 8192 bytes per read in isReadableAndValid.
         */
        const val COPY_BUFFER_SIZE = 8 * 1024
        /**
         * Compared against the MIME type after it is lowercased.
         */
        const val JPEG_MIME_TYPE = "image/jpeg"
    }
}
