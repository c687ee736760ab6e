/*
 * Runs a resumable export of one stored version artifact to either a user-picked document or a
 * media store entry, saving each step to ExportOperationStore so the work can resume after an
 * interruption. The three public entry points switch to the IO dispatcher, hold one mutex, and
 * then hand off to continueOperation. That method binds a target URI and inspects it. It writes
 * through the gateway only when the target is missing or is an unpublished mismatch, then verifies
 * length, hash and MIME type before publishing and marking the record COMPLETED. Failures are
 * saved with a code; permanent ones also move the record to FAILED.
 */
package me.quanebex.colorprism2.creation.core.export

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.common.LogSink
import me.quanebex.colorprism2.common.Logger
import me.quanebex.colorprism2.creation.api.ExportDestinationKind
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt
import me.quanebex.colorprism2.creation.api.VersionExportReceipt
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import me.quanebex.colorprism2.creation.api.VersionExportRequest
import me.quanebex.colorprism2.creation.api.VersionExportResult

/**
 * The gateway function is called again on every continueOperation, and each returned gateway must
 * report the kind it was asked for, otherwise the record fails permanently.
 */
internal class VersionExportCoordinator(
    private val apiLevel: Int,
    private val store: ExportOperationStore,
    private val source: ExportArtifactSource,
    private val gateway: (ExportDestinationKind) -> ExportDestinationGateway,
    private val operationIdFactory: () -> ExportOperationId,
    private val tokenFactory: () -> String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val logger: Logger = LogSink.logger,
) : VersionExportRepository {
    init {
        // Construction throws IllegalArgumentException below API 26, so every later branch can
        // assume at least API 26.
        require(apiLevel >= 26) { "Version export requires API 26 or newer" }
    }

    /**
     * Serializes start, provideDestination and recover so two runs never read and save the same
     * record at once. Mutex is not reentrant, so the private helpers must never call back into a
     * public method.
     */
    private val mutex = Mutex()

    override suspend fun start(request: VersionExportRequest): VersionExportResult =
        withContext(ioDispatcher) { mutex.withLock { startLocked(request) } }

    private suspend fun startLocked(request: VersionExportRequest): VersionExportResult {
        validate(request)?.let { return it }
        // A prior record for the same version and hash is reused only if its size and MIME type
        // also match. A reused record keeps its stage, so a FAILED one returns its stored code. A
        // new record is saved before any I/O so a crash still leaves it for recover.
        val operation = store.findLatest(request.versionId, request.sha256)
            ?.takeIf {
                it.contentLengthBytes == request.contentLengthBytes && it.mimeType == request.mimeType
            }
            ?: ExportOperationRecord(
                id = operationIdFactory(),
                token = tokenFactory(),
                versionId = request.versionId,
                sha256 = request.sha256,
                contentLengthBytes = request.contentLengthBytes,
                mimeType = request.mimeType,
                // API 28 and below export to a user-selected document, newer releases to the media store.
                destinationKind = if (apiLevel <= 28) {
                    ExportDestinationKind.USER_SELECTED_DOCUMENT
                } else {
                    ExportDestinationKind.SYSTEM_MEDIA_STORE
                },
                targetUri = null,
                stage = ExportStage.CREATED,
                failureCode = null,
            ).also { store.save(it) }
        return continueOperation(operation)
    }

    override suspend fun provideDestination(
        operationId: ExportOperationId,
        uri: String
    ): VersionExportResult = withContext(ioDispatcher) {
        mutex.withLock { provideDestinationLocked(operationId, uri) }
    }

    private suspend fun provideDestinationLocked(
        operationId: ExportOperationId,
        uri: String
    ): VersionExportResult {
        // An unknown id fails without saving anything, because there is no record to update.
        val operation = store.get(operationId) ?: return failed("export_operation_not_found", false)
        if (operation.destinationKind != ExportDestinationKind.USER_SELECTED_DOCUMENT) {
            return failed("destination_not_expected", false)
        }
        // A blank URI does not fail; it saves NEEDS_DESTINATION again and returns a fresh prompt.
        if (uri.isBlank()) return needsDestination(operation)
        val destination = gateway(operation.destinationKind)
        // A gateway of the wrong kind, or one that refuses to adopt the URI, leads to a re-prompt
        // instead of a failure.
        if (destination.kind != operation.destinationKind ||
            !destination.adoptUserSelected(uri)
        ) return needsDestination(operation)
        // The URI is saved with stage WRITING first; continueOperation then re-checks access in
        // bindTarget before touching the file.
        val writing = operation.copy(
            targetUri = uri,
            stage = ExportStage.WRITING,
            failureCode = null,
        )
        store.save(writing)
        return continueOperation(writing)
    }

    /**
     * Records in both lists are continued once, keeping the copy from recoverable(). Completed
     * records are included so their targets get re-inspected, and results come back in list order.
     */
    override suspend fun recover(): List<VersionExportResult> = withContext(ioDispatcher) {
        mutex.withLock {
            (store.recoverable() + store.completed())
                .distinctBy { it.id }
                .map { continueOperation(it) }
        }
    }

    private suspend fun continueOperation(initial: ExportOperationRecord): VersionExportResult {
        val destination = gateway(initial.destinationKind)
        if (destination.kind != initial.destinationKind) {
            return recordPermanentFailure(initial, "destination_gateway_mismatch")
        }
        when (initial.stage) {
            // COMPLETED re-inspects the target. FAILED returns the stored code, or "export_failed"
            // when none was saved, without touching the target.
            ExportStage.COMPLETED -> return completedResult(initial, destination)
            ExportStage.FAILED -> return failed(initial.failureCode ?: "export_failed", false)
            else -> Unit
        }
        // A Bound record always has a non-null targetUri, which the requireNotNull below relies
        // on.
        val operation = when (val bound = bindTarget(initial, destination)) {
            is BindResult.Result -> return bound.value
            is BindResult.Bound -> bound.operation
        }
        val uri = requireNotNull(operation.targetUri)
        // A target that already matches skips rewriting, for example after a crash between the
        // write and the VERIFIED save. A mismatching PUBLISHED target is never overwritten. A
        // mismatching PENDING target or a Missing one falls through to the write.
        when (val inspection = inspectTarget(operation, destination, uri)) {
            is ExportTargetInspection.Present if matches(inspection.snapshot, operation) ->
                return finishVerified(operation, inspection.snapshot, destination)

            is ExportTargetInspection.Present ->
                if (inspection.snapshot.publication == ExportPublication.PUBLISHED) {
                    return recordPermanentFailure(operation, "published_target_mismatch")
                }

            ExportTargetInspection.Missing -> Unit

            ExportTargetInspection.Unavailable ->
                return recordRetryableFailure(operation, "target_inspection_unavailable")
        }

        // WRITING is saved before the write begins, so an interrupted write resumes through
        // inspection.
        val writing = operation.copy(stage = ExportStage.WRITING, failureCode = null)
        store.save(writing)
        // `use` closes the source stream on both success and failure. Cancellation is rethrown so
        // coroutine cancellation propagates instead of being recorded as write_failed.
        val snapshot = try {
            source.open(writing.versionId, writing.sha256).use { input ->
                destination.overwrite(
                    operation = writing,
                    uri = uri,
                    source = input
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logFailure(writing, "write_failed", error)
            return recordRetryableFailure(writing, "write_failed")
        }
        // A mismatch after writing stays retryable with stage WRITING, so the next run inspects
        // and rewrites.
        if (!matches(snapshot, writing)) {
            return recordRetryableFailure(writing, "verification_failed")
        }
        return finishVerified(writing, snapshot, destination)
    }

    private suspend fun bindTarget(
        operation: ExportOperationRecord,
        destination: ExportDestinationGateway
    ): BindResult = when (operation.destinationKind) {
        ExportDestinationKind.USER_SELECTED_DOCUMENT -> {
            // A missing URI, or one the gateway can no longer access, sends the user back to
            // picking a location.
            if (operation.targetUri == null || !destination.canAccess(operation.targetUri)) {
                BindResult.Result(needsDestination(operation))
            } else {
                BindResult.Bound(operation)
            }
        }

        ExportDestinationKind.SYSTEM_MEDIA_STORE -> {
            // A media store record that already has a URI is used as is. Otherwise an entry this
            // operation owns from an earlier interrupted run is reused, a pending one is created
            // if none exists, and more than one match fails permanently.
            if (operation.targetUri != null) {
                BindResult.Bound(operation)
            } else {
                val uri = when (val previous = destination.findOwnedTarget(operation)) {
                    is ExportTargetSearch.Found -> previous.uri
                    ExportTargetSearch.Missing -> {
                        destination.createPending(operation)
                    }

                    ExportTargetSearch.Ambiguous -> return BindResult.Result(
                        recordPermanentFailure(operation, "ambiguous_export_target")
                    )
                }
                // The URI is saved at once, so a resumed run takes the fast branch instead of
                // searching again.
                val bound = operation.copy(
                    targetUri = uri,
                    stage = ExportStage.WRITING,
                    failureCode = null,
                )
                store.save(bound)
                BindResult.Bound(bound)
            }
        }
    }

    private suspend fun finishVerified(
        operation: ExportOperationRecord,
        snapshot: ExportTargetSnapshot,
        destination: ExportDestinationGateway
    ): VersionExportResult {
        // VERIFIED is saved before publishing. If publish fails, the next run finds a matching
        // target and reaches this method again to retry publish.
        val verified = operation.copy(
            targetUri = snapshot.uri,
            stage = ExportStage.VERIFIED,
            failureCode = null,
        )
        store.save(verified)
        // Only PENDING targets are published; a target that is already PUBLISHED goes straight to
        // COMPLETED.
        if (snapshot.publication == ExportPublication.PENDING &&
            !destination.publish(snapshot.uri)
        ) {
            return recordRetryableFailure(verified, "publish_failed")
        }
        val completed = verified.copy(stage = ExportStage.COMPLETED)
        store.save(completed)
        return saved(completed)
    }

    private suspend fun completedResult(
        operation: ExportOperationRecord,
        destination: ExportDestinationGateway
    ): VersionExportResult {
        // A COMPLETED record without a URI cannot be checked, so it fails permanently.
        val uri = operation.targetUri
            ?: return recordPermanentFailure(operation, "completed_target_missing")
        // A changed file is reported retryable without saving, so the record stays COMPLETED. A
        // missing file resets the record to CREATED with no URI and re-runs it, which prompts
        // again for documents and searches or creates again for the media store.
        return when (val inspection = inspectTarget(operation, destination, uri)) {
            is ExportTargetInspection.Present ->
                if (matches(inspection.snapshot, operation) &&
                    inspection.snapshot.publication == ExportPublication.PUBLISHED
                ) {
                    saved(operation)
                } else {
                    failed("exported_file_removed", true)
                }

            ExportTargetInspection.Missing -> {
                val retry = operation.copy(
                    targetUri = null,
                    stage = ExportStage.CREATED,
                    failureCode = null,
                )
                store.save(retry)
                continueOperation(retry)
            }

            ExportTargetInspection.Unavailable ->
                recordRetryableFailure(operation, "target_inspection_unavailable")
        }
    }

    private fun logFailure(
        operation: ExportOperationRecord,
        code: String,
        error: Throwable?,
    ) {
        // Only the exception's simple class name is logged, never its message; a null error logs
        // "Unavailable".
        val errorType = error?.javaClass?.simpleName ?: "Unavailable"
        logger.error(
            TAG,
            "Export failed: code=$code, version=${operation.versionId.value}, " +
                "stage=${operation.stage}, destination=${operation.destinationKind}, " +
                "error=$errorType",
        )
    }

    /**
     * Any non-cancellation exception from inspect becomes Unavailable, which callers treat as a
     * retryable failure.
     */
    private suspend fun inspectTarget(
        operation: ExportOperationRecord,
        destination: ExportDestinationGateway,
        uri: String,
    ): ExportTargetInspection = try {
        destination.inspect(uri)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logFailure(operation, "target_inspection_unavailable", error)
        ExportTargetInspection.Unavailable
    }

    private suspend fun needsDestination(
        operation: ExportOperationRecord,
    ): VersionExportResult.NeedsDestination {
        // The stale URI is cleared so a later provideDestination supplies a new one.
        val prompting = operation.copy(
            targetUri = null,
            stage = ExportStage.NEEDS_DESTINATION,
            failureCode = null,
        )
        store.save(prompting)
        return VersionExportResult.NeedsDestination(
            VersionExportDestinationPrompt(
                operationId = prompting.id,
                destinationKind = prompting.destinationKind,
                actionLabel = SELECTED_LOCATION_LABEL,
                mimeType = prompting.mimeType,
            )
        )
    }

    private suspend fun recordRetryableFailure(
        operation: ExportOperationRecord,
        code: String,
    ): VersionExportResult.Failed {
        // A retryable failure keeps the current stage, so continueOperation resumes from that same
        // point.
        store.save(operation.copy(failureCode = code))
        return failed(code, retryable = true)
    }

    private suspend fun recordPermanentFailure(
        operation: ExportOperationRecord,
        code: String,
    ): VersionExportResult.Failed {
        // A permanent failure moves the record to FAILED, so later runs return this code without
        // retrying.
        store.save(
            operation.copy(
                stage = ExportStage.FAILED,
                failureCode = code,
            )
        )
        return failed(code, retryable = false)
    }

    /**
     * Callers pass only records that already have a URI, so requireNotNull holds here.
     */
    private fun saved(operation: ExportOperationRecord): VersionExportResult.Saved =
        VersionExportResult.Saved(
            receipt = VersionExportReceipt(
                versionId = operation.versionId,
                sha256 = operation.sha256,
                uri = requireNotNull(operation.targetUri),
                confirmationText = when (operation.destinationKind) {
                    ExportDestinationKind.SYSTEM_MEDIA_STORE -> SYSTEM_ALBUM_LABEL
                    ExportDestinationKind.USER_SELECTED_DOCUMENT -> SELECTED_LOCATION_LABEL
                },
            )
        )

    /**
     * Checks run in order and only the first failing check is reported; a zero length fails as
     * invalid_content_length.
     */
    private fun validate(request: VersionExportRequest): VersionExportResult.Failed? = when {
        request.versionId.value.isBlank() -> failed("invalid_version_id", false)
        !SHA256.matches(request.sha256) -> failed("invalid_sha256", false)
        request.contentLengthBytes <= 0L -> failed("invalid_content_length", false)
        request.mimeType.isBlank() -> failed("invalid_mime_type", false)
        else -> null
    }

    /**
     * Documents accept a null snapshot MIME type. Media store entries require a case-insensitive
     * match, and there a null snapshot type fails the check.
     */
    private fun matches(snapshot: ExportTargetSnapshot, operation: ExportOperationRecord): Boolean =
        snapshot.uri == operation.targetUri &&
            snapshot.contentLengthBytes == operation.contentLengthBytes &&
            snapshot.sha256 == operation.sha256 &&
            when (operation.destinationKind) {
                ExportDestinationKind.SYSTEM_MEDIA_STORE -> snapshot.mimeType.equals(
                    operation.mimeType,
                    ignoreCase = true,
                )

                ExportDestinationKind.USER_SELECTED_DOCUMENT -> snapshot.mimeType == null ||
                    snapshot.mimeType.equals(operation.mimeType, ignoreCase = true)
            }

    private fun failed(code: String, retryable: Boolean) =
        VersionExportResult.Failed(code = code, retryable = retryable)

    private companion object {
        const val TAG = "VersionExport"
        const val SELECTED_LOCATION_LABEL = "保存到所选位置"
        const val SYSTEM_ALBUM_LABEL = "保存到系统相册"
        // Matches only whole strings of exactly 64 lowercase hex digits, so an uppercase hash is
        // rejected as invalid_sha256.
        val SHA256 = Regex("[0-9a-f]{64}")
    }

    /**
     * Lets bindTarget either end the run with a result or hand back a record that has a bound URI.
     */
    private sealed interface BindResult {
        data class Bound(val operation: ExportOperationRecord) : BindResult
        data class Result(val value: VersionExportResult) : BindResult
    }
}
