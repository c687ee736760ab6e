/*
 * Keeps a persisted list of selected media in step with a StateFlow that callers observe. A
 * coroutine started at construction republishes every emission from the ledger. Each command (add,
 * recover, retry, reselect, remove, motion-photo fallback) runs under one mutex: it checks its
 * input, hands the work to the importer, then rereads the ledger and publishes the result. Errors
 * are never thrown to callers but stored in the state's error field, which successful commands
 * clear. IOException and SQLException are logged and turned into a retryable storage error.
 */
package me.quanebex.colorprism2.photo.core

import android.database.SQLException
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionError
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.PhotoSelectionState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.SelectedMedia
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.core.db.RoomLocalAssetLedger

class PersistentPhotoSelection internal constructor(
    private val metadataResolver: MediaMetadataResolver,
    private val importer: LocalAssetImporter,
    private val ledger: RoomLocalAssetLedger,
    private val logger: Logger,
    scope: CoroutineScope,
    override val id: PhotoSelectionId = PhotoSelectionId("active-selection"),
) : PhotoSelection {
    /**
     * Single source of truth for items, localAssets and error; every change goes through update so
     * concurrent writers from the collector and the commands do not lose each other's fields.
     */
    private val mutableState = MutableStateFlow(PhotoSelectionState())
    override val state = mutableState.asStateFlow()
    /**
     * Serialises commands so that a ledger read, the checks based on it and the importer call from
     * one command never interleave with another command's.
     */
    private val commandMutex = Mutex()

    init {
        scope.launch {
            try {
                // publish only replaces items and localAssets, so a ledger emission never clears
                // or sets the error field.
                ledger.observeRecords().collectLatest { records -> publish(records) }
            } catch (cause: IOException) {
                handleStorageFailure(cause)
            } catch (cause: SQLException) {
                handleStorageFailure(cause)
            }
        }
    }

    /**
     * Example: with 68 stored records and sources [a, a, b], none stored yet, newSources is [a, b]
     * and 68 + 2 = 70 passes; one more new source would make 71 and nothing is resolved or
     * imported.
     */
    override suspend fun add(sources: List<String>) = commandMutex.withLock {
        if (sources.isEmpty()) return@withLock
        val existingRecords = ledger.list()
        val existingSources = existingRecords.map(LocalAssetImportRecord::sourceUri).toSet()
        val newSources = sources.distinct().filterNot(existingSources::contains)
        // The cap counts every stored record whatever its import state, and it is checked before
        // any metadata probe.
        if (existingRecords.size + newSources.size > 70) {
            mutableState.update { it.copy(error = PhotoSelectionError.LimitExceeded(70)) }
            return@withLock
        }
        val resolved = ArrayList<SelectedMedia>()
        // Resolution is all-or-nothing: the first failed or UNKNOWN source ends the command before
        // importer.import runs, so sources resolved earlier in the same batch are not imported
        // either.
        newSources.forEach { source ->
            when (val result = metadataResolver.resolve(source)) {
                is MediaMetadataResult.Failed -> {
                    logMetadataFailure(result)
                    val failure = result.category
                    mutableState.update {
                        it.copy(error = PhotoSelectionError.ResolveFailed(source, failure.toUserMessage()))
                    }
                    return@withLock
                }

                is MediaMetadataResult.Resolved -> {
                    if (result.metadata.kind == SelectedMediaKind.UNKNOWN) {
                        mutableState.update { it.copy(error = PhotoSelectionError.UnrecognizedSource(source)) }
                        return@withLock
                    }
                    resolved += SelectedMedia(
                        sourceUri = source,
                        displayName = result.metadata.displayName,
                        kind = result.metadata.kind,
                        mimeType = result.metadata.mimeType,
                    )
                }
            }
        }
        try {
            // When every source was already stored, resolved is empty, yet the ledger is still
            // republished and any earlier error is cleared.
            if (resolved.isNotEmpty()) importer.import(resolved)
            publish(ledger.list())
            mutableState.update { it.copy(error = null) }
        } catch (cause: IOException) {
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    /**
     * Unlike the other commands, recover leaves the current error in place even when it succeeds.
     */
    override suspend fun recover(): Unit = commandMutex.withLock {
        try {
            importer.recover()
            publish(ledger.list())
        } catch (cause: IOException) {
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    override suspend fun retry(localAssetId: LocalAssetId): Unit = commandMutex.withLock {
        try {
            // Clearing first means a storage failure inside importer.retry replaces the old error
            // rather than leaving a stale one next to it.
            mutableState.update { it.copy(error = null) }
            importer.retry(localAssetId)
            publish(ledger.list())
        } catch (cause: IOException) {
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    override suspend fun reselect(localAssetId: LocalAssetId, sourceUri: String): Unit = commandMutex.withLock {
        try {
            val records = ledger.list()
            val existing = records.firstOrNull { it.asset.id == localAssetId }
            // Ready or still-copying assets cannot be replaced; rejecting them here also
            // skips the source metadata probe.
            if (
                existing == null ||
                existing.asset.importState == LocalAssetImportState.READY ||
                existing.asset.importState == LocalAssetImportState.COPYING
            ) {
                mutableState.update { it.copy(error = PhotoSelectionError.AssetUnavailable) }
                return@withLock
            }
            // The asset being replaced is excluded, so reselecting the URI it already has passes
            // this check.
            if (records.any { it.asset.id != localAssetId && it.sourceUri == sourceUri }) {
                mutableState.update { it.copy(error = PhotoSelectionError.DuplicateSource) }
                return@withLock
            }
            when (val result = metadataResolver.resolve(sourceUri)) {
                is MediaMetadataResult.Failed -> {
                    logMetadataFailure(result)
                    val failure = result.category
                    mutableState.update {
                        it.copy(error = PhotoSelectionError.ResolveFailed(sourceUri, failure.toUserMessage()))
                    }
                    return@withLock
                }

                is MediaMetadataResult.Resolved -> {
                    if (result.metadata.kind == SelectedMediaKind.UNKNOWN) {
                        mutableState.update { it.copy(error = PhotoSelectionError.UnrecognizedSource(sourceUri)) }
                        return@withLock
                    }
                    importer.reselect(
                        localAssetId,
                        SelectedMedia(
                            sourceUri = sourceUri,
                            displayName = result.metadata.displayName,
                            kind = result.metadata.kind,
                            mimeType = result.metadata.mimeType,
                        ),
                    )
                }
            }
            // Only reached after importer.reselect has run; every rejection above returns with its
            // own error and without a reread.
            publish(ledger.list())
            mutableState.update { it.copy(error = null) }
        } catch (cause: IOException) {
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    override suspend fun remove(localAssetId: LocalAssetId): Unit = commandMutex.withLock {
        try {
            importer.remove(localAssetId)
            publish(ledger.list())
            mutableState.update { it.copy(error = null) }
        } catch (cause: IOException) {
            // After an IOException the ledger is reread so the state shows what the removal
            // actually left. A failure of that reread is only logged, and the retryable storage
            // error is still set afterwards.
            try {
                publish(ledger.list())
            } catch (rereadCause: IOException) {
                logger.error(LOG_TAG, STORAGE_FAILURE_LOG_MESSAGE, null)
            } catch (rereadCause: SQLException) {
                logger.error(LOG_TAG, STORAGE_FAILURE_LOG_MESSAGE, null)
            }
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    /**
     * Runs without the mutex and reads the latest published snapshot. It returns null when the
     * asset is not in that snapshot or is not READY. The private copy is opened through a lambda,
     * so the decoder decides when the stream is opened.
     */
    override suspend fun loadThumbnail(localAssetId: LocalAssetId, maxEdgePx: Int): ByteArray? {
        val asset = state.value.localAssets.firstOrNull { it.id == localAssetId } ?: return null
        if (asset.importState != LocalAssetImportState.READY) return null
        return AndroidLocalAssetThumbnailDecoder.decode(asset.kind, maxEdgePx) {
            importer.openPrivateCopy(localAssetId)
        }
    }

    override suspend fun openReadyCopy(localAssetId: LocalAssetId): ReadyLocalAssetCopy? {
        return importer.openReadyCopy(localAssetId)
    }

    /**
     * Takes the mutex, so opening the video waits for any running command, whereas openReadyCopy
     * does not wait.
     */
    override suspend fun openMotionPhotoVideo(localAssetId: LocalAssetId): InputStream? {
        return commandMutex.withLock {
            importer.openMotionPhotoVideo(localAssetId)
        }
    }

    override suspend fun acceptMotionPhotoStaticFallback(localAssetId: LocalAssetId) = commandMutex.withLock {
        try {
            importer.confirmMotionPhotoStaticFallback(localAssetId)
            publish(ledger.list())
            mutableState.update { it.copy(error = null) }
        } catch (cause: IOException) {
            handleStorageFailure(cause)
        } catch (cause: SQLException) {
            handleStorageFailure(cause)
        }
    }

    /**
     * Only the published state is changed; the ledger is not touched. Example: assets [READY,
     * COPYING, FAILED_RETRYABLE] become [FAILED_RETRYABLE, COPYING, FAILED_RETRYABLE], and items
     * stay as they were.
     */
    private fun handleStorageFailure(error: Throwable) {
        logger.error(LOG_TAG, STORAGE_FAILURE_LOG_MESSAGE, null)
        mutableState.update { state ->
            val degradedAssets = state.localAssets.map { asset ->
                if (asset.importState == LocalAssetImportState.READY) {
                    asset.copy(importState = LocalAssetImportState.FAILED_RETRYABLE)
                } else {
                    asset
                }
            }
            state.copy(
                localAssets = degradedAssets,
                error = PhotoSelectionError.RetryableStorageFailure,
            )
        }
    }

    /**
     * Both lists are built from the same sorted records, so index i in items and index i in
     * localAssets describe the same record. Example: records with selectionOrder 3, 1, 2 are
     * published in the order 1, 2, 3.
     */
    internal fun publish(records: List<LocalAssetImportRecord>) {
        val orderedRecords = records.sortedBy { it.asset.selectionOrder }
        mutableState.update { state ->
            state.copy(
                items = orderedRecords.map {
                    SelectedMedia(
                        sourceUri = it.sourceUri,
                        displayName = it.asset.displayName,
                        kind = it.asset.kind,
                        mimeType = it.asset.mimeType,
                    )
                },
                localAssets = orderedRecords.map(LocalAssetImportRecord::asset),
            )
        }
    }

    /**
     * The message holds only the failure category and the exception type, or "none" when there is
     * no diagnostic; the throwable passed is the diagnostic's sanitized form.
     */
    private fun logMetadataFailure(result: MediaMetadataResult.Failed) {
        val category = result.category
        val diagnostic = result.diagnostic
        val cause = diagnostic?.exceptionType ?: NO_CAUSE
        logger.error(
            LOG_TAG,
            "$RESOLVE_ERROR_LOG_MESSAGE: category=$category, cause=$cause",
            diagnostic?.toSanitizedLogThrowable(),
        )
    }

    /**
     * This when is used as an expression, so it must cover every MediaMetadataFailure case, and
     * adding a case makes compilation fail here until it has a message.
     */
    private fun MediaMetadataFailure.toUserMessage(): String = when (this) {
        MediaMetadataFailure.INVALID_SOURCE -> "无法读取所选素材，请重新选择"
        MediaMetadataFailure.ACCESS_REVOKED -> "素材访问已失效，请重新选择"
        MediaMetadataFailure.TEMPORARILY_UNAVAILABLE -> "无法读取素材，请稍后重试"
        MediaMetadataFailure.SOURCE_UNAVAILABLE -> "素材来源已不可用，请重新选择"
    }

    private companion object {
        const val LOG_TAG = "PhotoSelection"
        const val RESOLVE_ERROR_LOG_MESSAGE = "Failed to resolve media metadata"
        const val NO_CAUSE = "none"
        /**
         * Shared by handleStorageFailure and the reread failure in remove, so both log the same
         * text without a throwable.
         */
        const val STORAGE_FAILURE_LOG_MESSAGE = "Local asset storage temporarily unavailable; retryable=true"
    }
}
