/*
 * Uploads a batch of local photo assets to a remote project in steps that can be resumed. First it
 * gets one consent grant for the batch, then transfers each asset (upload session, generation,
 * content, completion), then adds the finished assets to the project one at a time. Progress is
 * written to checkpointStore around the remote calls, and the consent, session, generation,
 * complete and bind calls carry idempotency keys derived from the batch, so rerunning process
 * resumes from the stored state. Transfers run concurrently and merge per-asset changes through
 * saveAssetProgress under a shared lock; binding runs afterwards, in order, because each bind
 * advances the project revision. Failures that need a person end as NEEDS_USER_ACTION with a
 * failure code, and transient ones return RETRY.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

/**
 * Keeps no mutable fields; all progress is read from and written to checkpointStore, so process
 * can be called again for the same batchId and continues from the stored checkpoint.
 */
internal class ProjectAssetUploadProcessor(
    private val checkpointStore: ProjectAssetUploadCheckpointStore,
    private val copySource: ReadyLocalAssetSource,
    private val remote: ProjectAssetUploadRemote,
) : ProjectAssetUploadBatchProcessor {
    /**
     * Returns SUCCESS when there is nothing more to do: the batch is missing, terminal or
     * canceled, or was just marked NEEDS_USER_ACTION. Returns RETRY when a transfer hit a
     * transient failure, and WAITING_FOR_INGEST when some assets are not yet bound.
     */
    override suspend fun process(batchId: String): ProjectAssetUploadProcessResult {
        var batch = checkpointStore.get(batchId) ?: return ProjectAssetUploadProcessResult.SUCCESS
        if (batch.status.isTerminal()) return ProjectAssetUploadProcessResult.SUCCESS
        batch = batch.copy(status = ProjectAssetUploadBatchStatus.PROCESSING, failureCode = null)
        // Saving PROCESSING before any remote call means a cancel stored in the meantime makes
        // saveUnlessCanceled return false, and the run ends without contacting the server.
        if (!checkpointStore.saveUnlessCanceled(batch)) return ProjectAssetUploadProcessResult.SUCCESS
        val consentGrantId = batch.consentGrantId
        // The grant is requested once per batch; with a null asset index, a non-transient failure
        // marks the whole batch rather than one item.
        if (consentGrantId == null) {
            when (val consent = remote.createProjectConsent(
                projectId = batch.projectId.value,
                clientAssetIds = batch.assets.map { it.localAssetId.value },
                purposes = batch.purposes,
                policyVersion = batch.policyVersion,
                idempotencyKey = key(batch, "consent"),
            )) {
                is RemoteCreationResult.Success -> {
                    // Saved at once so a rerun after a crash skips consent; transferAsset requires
                    // consentGrantId to be set.
                    batch = batch.copy(consentGrantId = consent.value.id)
                    if (!checkpointStore.saveUnlessCanceled(batch)) return ProjectAssetUploadProcessResult.SUCCESS
                }
                is RemoteCreationResult.Failure -> return handleProjectFailure(batch, null, consent.reason)
            }
        }
        // Each selected asset runs in its own async under UploadConcurrency.transfer. INGESTING
        // and UNKNOWN items are included so their server session state is polled again.
        // transferAsset re-reads the store, so the batch snapshot passed here only supplies the
        // id.
        val transferResults = coroutineScope {
            batch.assets.indices
                .filter { index ->
                    val state = batch.assets[index].status
                    state == ProjectAssetUploadItemStatus.QUEUED ||
                        state == ProjectAssetUploadItemStatus.UPLOADING ||
                        state == ProjectAssetUploadItemStatus.INGESTING ||
                        state == ProjectAssetUploadItemStatus.UNKNOWN
                }
                .map { index -> async(UploadConcurrency.transfer) { transferAsset(batch, index) } }
                .awaitAll()
        }
        // Reloaded because transfers saved through saveAssetProgress and the local batch is stale.
        // The terminal check catches a NEEDS_USER_ACTION set by a transfer or a cancel stored
        // during the transfers.
        batch = checkpointStore.get(batchId) ?: return ProjectAssetUploadProcessResult.SUCCESS
        if (batch.status.isTerminal()) return ProjectAssetUploadProcessResult.SUCCESS
        // Bind assets in order, stopping at the first one that is not ready yet.
        for (index in batch.assets.indices) {
            val item = batch.assets[index]
            // Statuses other than BOUND, READY and BINDING break the loop, so no asset is bound
            // ahead of an earlier one that is still uploading, ingesting or blocked.
            when (item.status) {
                ProjectAssetUploadItemStatus.BOUND -> continue
                ProjectAssetUploadItemStatus.READY,
                ProjectAssetUploadItemStatus.BINDING -> {
                    // A non-null result stops the whole run. Otherwise the returned batch carries
                    // the new currentRevision that the next bind sends as expectedRevision; for
                    // example, three READY assets at revision 4 bind as 5, 6 and 7.
                    val result = bind(batch, index, item)
                    if (result.result != null) return result.result
                    batch = requireNotNull(result.batch)
                }
                else -> break
            }
        }
        // all() is true for an empty asset list, so a batch with no assets becomes READY.
        val finalStatus = if (batch.assets.all { it.status == ProjectAssetUploadItemStatus.BOUND }) {
            ProjectAssetUploadBatchStatus.READY
        } else ProjectAssetUploadBatchStatus.PROCESSING
        batch = batch.copy(status = finalStatus, failureCode = null)
        if (!checkpointStore.saveUnlessCanceled(batch)) return ProjectAssetUploadProcessResult.SUCCESS
        // READY wins; otherwise any RETRY from the transfers outranks waiting on ingest.
        return when {
            finalStatus == ProjectAssetUploadBatchStatus.READY -> ProjectAssetUploadProcessResult.SUCCESS
            transferResults.any { it == ProjectAssetUploadProcessResult.RETRY } -> ProjectAssetUploadProcessResult.RETRY
            else -> ProjectAssetUploadProcessResult.WAITING_FOR_INGEST
        }
    }

    /**
     * Advances one asset as far as it can go. With no session it creates one; with a session it
     * reconciles with the server. If objectVersion or generation is missing, it creates a
     * generation and uploads the content, then completes. Returns SUCCESS when no action is needed
     * or after recording NEEDS_USER_ACTION, and RETRY for transient states.
     */
    internal suspend fun transferAsset(
        initial: ProjectAssetUploadBatchCheckpoint,
        index: Int,
    ): ProjectAssetUploadProcessResult {
        var batch = checkpointStore.get(initial.id) ?: return ProjectAssetUploadProcessResult.SUCCESS
        if (batch.status == ProjectAssetUploadBatchStatus.CANCELED) return ProjectAssetUploadProcessResult.SUCCESS
        var item = batch.assets[index]
        // These statuses are past the transfer phase or wait for a person, so there is nothing to
        // transfer.
        if (item.status == ProjectAssetUploadItemStatus.BOUND) return ProjectAssetUploadProcessResult.SUCCESS
        if (item.status == ProjectAssetUploadItemStatus.NEEDS_USER_ACTION) return ProjectAssetUploadProcessResult.SUCCESS
        if (item.status == ProjectAssetUploadItemStatus.READY || item.status == ProjectAssetUploadItemStatus.BINDING) {
            return ProjectAssetUploadProcessResult.SUCCESS
        }
        var session: RemoteUploadSession?
        if (item.uploadSessionId == null) {
            // process stores consentGrantId before starting transfers; requireNotNull throws if it
            // is absent.
            val consentGrantId = requireNotNull(batch.consentGrantId)
            session = when (val created = remote.createProjectUploadSession(
                projectId = batch.projectId.value,
                asset = item,
                consentGrantId = consentGrantId,
                idempotencyKey = key(batch, item.localAssetId.value, "upload"),
            )) {
                is RemoteCreationResult.Success -> created.value
                is RemoteCreationResult.Failure -> return handleProjectFailure(batch, index, created.reason)
            }
            // Persisting the session id first makes a rerun take the else branch and reuse this
            // session instead of creating another.
            item = item.copy(
                uploadSessionId = session.id,
                currentGenerationId = session.currentGenerationId,
                status = ProjectAssetUploadItemStatus.UPLOADING,
                failureCode = null,
            )
            batch = batch.withAsset(index, item)
            if (!saveAssetProgress(batch, index)) return ProjectAssetUploadProcessResult.SUCCESS
        } else {
            session = when (val current = remote.getUploadSession(item.uploadSessionId!!)) {
                is RemoteCreationResult.Success -> requireNotNull(current.value)
                is RemoteCreationResult.Failure -> return handleTransferFailure(batch, index, current.reason)
            }
            // The server is already past uploading, so its state is adopted and the transfer ends;
            // the save result is not needed because SUCCESS is returned either way.
            val converged = convergeServerState(item, session)
            if (converged != null) {
                batch = batch.withAsset(index, converged)
                saveAssetProgress(batch, index)
                return ProjectAssetUploadProcessResult.SUCCESS
            }
            if (session.status in TERMINAL_UPLOAD_STATUSES) {
                // For example, status "expired" records the failure code "upload_session_expired".
                return markNeedsUserAction(batch, index, "upload_session_${session.status}")
            }
            // A status in neither set leaves the item unchanged and asks for a later retry.
            if (session.status !in WRITABLE_UPLOAD_STATUSES) return ProjectAssetUploadProcessResult.RETRY
            val latestGeneration = session.currentGenerationId
            // The server's generation moved on, so clearing objectVersion forces the block below
            // to create and upload a new generation.
            if (latestGeneration != item.currentGenerationId) {
                item = item.copy(currentGenerationId = latestGeneration, objectVersion = null)
                batch = batch.withAsset(index, item)
                if (!saveAssetProgress(batch, index)) return ProjectAssetUploadProcessResult.SUCCESS
            }
        }
        val uploadSessionId = requireNotNull(item.uploadSessionId)
        // When both values are present, an earlier run already uploaded the content and only
        // completion remains.
        if (item.objectVersion == null || item.currentGenerationId == null) {
            // An IOException becomes null so that matches reports it as an unavailable copy.
            val copy = try {
                copySource.open(batch.selectionId.value, item.localAssetId.value)
            } catch (e: IOException) {
                null
            }
            // The local copy must still equal the checkpointed id, MIME type, SHA-256 and size,
            // and must be import-READY, before a generation is created.
            if (!copy.matches(item)) return markNeedsUserAction(batch, index, "private_copy_unavailable")
            // The expected current generation lets the server refuse a stale base. The key
            // includes the previous generation id, or "initial" when there is none, so repeating
            // the same step reuses the key, while a new base gets a new key.
            val generation = when (val created = remote.createGeneration(
                uploadSessionId = uploadSessionId,
                expectedCurrentGenerationId = session.currentGenerationId ?: item.currentGenerationId,
                idempotencyKey = key(batch, item.localAssetId.value, item.currentGenerationId ?: "initial", "generation"),
            )) {
                is RemoteCreationResult.Success -> created.value
                is RemoteCreationResult.Failure -> return handleTransferFailure(batch, index, created.reason)
            }
            item = item.copy(
                currentGenerationId = generation.id,
                objectVersion = null,
                status = ProjectAssetUploadItemStatus.UPLOADING,
                failureCode = null,
            )
            // The generation is saved before the upload; a rerun that still finds objectVersion
            // null creates a further generation keyed on this one.
            batch = batch.withAsset(index, item)
            if (!saveAssetProgress(batch, index)) return ProjectAssetUploadProcessResult.SUCCESS
            // copy!! cannot fail here because matches returned true only for a non-null copy; an
            // IOException while reading it marks the item for user action.
            val upload = try {
                remote.putContent(
                    uploadSessionId = uploadSessionId,
                    generationId = generation.id,
                    sha256 = item.sha256,
                    sizeBytes = item.sizeBytes,
                    openContent = { copy!!.open() },
                )
            } catch (e: IOException) {
                return markNeedsUserAction(batch, index, "private_copy_unavailable")
            }
            when (upload) {
                is RemoteCreationResult.Success -> {
                    // A success without an object version is retried later without saving
                    // anything.
                    val version = upload.value.objectVersion
                        ?: return ProjectAssetUploadProcessResult.RETRY
                    if (upload.value.id != generation.id) {
                        return markNeedsUserAction(batch, index, "upload_generation_mismatch")
                    }
                    // Storing the version lets a rerun skip straight to completion.
                    item = item.copy(objectVersion = version)
                    batch = batch.withAsset(index, item)
                    if (!saveAssetProgress(batch, index)) return ProjectAssetUploadProcessResult.SUCCESS
                }
                is RemoteCreationResult.Failure -> return handleTransferFailure(batch, index, upload.reason)
            }
        }
        // A null result means completion succeeded and was saved.
        val completeResult = complete(batch, index, item, uploadSessionId)
        return completeResult.result ?: ProjectAssetUploadProcessResult.SUCCESS
    }

    // Merges the proposed asset into the latest stored batch while holding the checkpoint lock.
    private suspend fun saveAssetProgress(
        proposed: ProjectAssetUploadBatchCheckpoint,
        index: Int,
    ): Boolean = UploadConcurrency.checkpoints.withLock {
        // Reading the current batch under the lock and replacing only proposed.assets[index] keeps
        // concurrent transfers from overwriting each other. For example, transfers for indices 0
        // and 2 each start from stale copies, yet both changes survive.
        val current = checkpointStore.get(proposed.id) ?: return false
        if (current.status == ProjectAssetUploadBatchStatus.CANCELED) return false
        // The batch status is taken from the stored batch unless the proposal escalates it to
        // NEEDS_USER_ACTION. A proposed failureCode replaces the stored one, and null keeps it.
        checkpointStore.saveUnlessCanceled(
            current.withAsset(index, proposed.assets[index]).copy(
                status = if (proposed.status == ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION) {
                    proposed.status
                } else {
                    current.status
                },
                failureCode = proposed.failureCode ?: current.failureCode,
            )
        )
    }

    private suspend fun complete(
        batch: ProjectAssetUploadBatchCheckpoint,
        index: Int,
        item: ProjectAssetUploadItemCheckpoint,
        uploadSessionId: String,
    ): StepResult {
        // transferAsset reaches complete only after both values are set, either by an earlier run
        // or by the upload block.
        val generationId = requireNotNull(item.currentGenerationId)
        val objectVersion = requireNotNull(item.objectVersion)
        // The key includes generationId, so completing a newer generation is not answered with an
        // older generation's response.
        when (val complete = remote.completeUpload(
            uploadSessionId = uploadSessionId,
            generationId = generationId,
            objectVersion = objectVersion,
            sha256 = item.sha256,
            sizeBytes = item.sizeBytes,
            idempotencyKey = key(batch, item.localAssetId.value, generationId, "complete"),
        )) {
            is RemoteCreationResult.Success -> {
                val session = complete.value.uploadSession
                // Any session status other than "ready" leaves the item INGESTING, to be polled
                // later through convergeServerState.
                val nextStatus = if (session.status == "ready") {
                    ProjectAssetUploadItemStatus.READY
                } else ProjectAssetUploadItemStatus.INGESTING
                val updated = item.copy(
                    status = nextStatus,
                    currentGenerationId = session.currentGenerationId ?: generationId,
                    serverAssetId = session.assetId,
                    ingestJobId = complete.value.ingestJobId,
                    failureCode = null,
                )
                val progressed = batch.withAsset(index, updated)
                // A missing or canceled batch ends the transfer as SUCCESS.
                if (!saveAssetProgress(progressed, index)) return StepResult(null, ProjectAssetUploadProcessResult.SUCCESS)
                return StepResult(progressed)
            }
            is RemoteCreationResult.Failure -> return StepResult(
                null,
                handleTransferFailure(batch, index, complete.reason),
            )
        }
    }

    /**
     * Maps a remote session status to a local item state once the upload is finished. Returns null
     * for statuses that are still writable, terminal or unknown, which the caller handles.
     */
    private fun convergeServerState(
        item: ProjectAssetUploadItemCheckpoint,
        session: RemoteUploadSession,
    ): ProjectAssetUploadItemCheckpoint? {
        val status = when (session.status) {
            "ready" -> ProjectAssetUploadItemStatus.READY
            "frozen", "ingesting" -> ProjectAssetUploadItemStatus.INGESTING
            else -> return null
        }
        return item.copy(
            status = status,
            currentGenerationId = session.currentGenerationId ?: item.currentGenerationId,
            serverAssetId = session.assetId,
            failureCode = null,
        )
    }

    private suspend fun bind(
        batch: ProjectAssetUploadBatchCheckpoint,
        index: Int,
        item: ProjectAssetUploadItemCheckpoint,
    ): StepResult {
        // A READY item with no server asset id cannot be bound and needs a person.
        val assetId = item.serverAssetId ?: return StepResult(
            result = markNeedsUserAction(batch, index, "upload_ready_without_asset")
        )
        val bindingItem = item.copy(status = ProjectAssetUploadItemStatus.BINDING, failureCode = null)
        val bindingBatch = batch.withAsset(index, bindingItem)
        // BINDING is saved before the remote call, so an interrupted bind leaves an item that
        // process treats as bindable and retries with the same key. This save is made without the
        // checkpoint lock; binding runs only after all transfers have joined.
        if (!checkpointStore.saveUnlessCanceled(bindingBatch)) {
            return StepResult(result = ProjectAssetUploadProcessResult.SUCCESS)
        }
        // Re-read to pick up the latest currentRevision and any cancel stored since the BINDING
        // save.
        val current = checkpointStore.get(batch.id) ?: return StepResult(
            result = ProjectAssetUploadProcessResult.SUCCESS
        )
        if (current.status == ProjectAssetUploadBatchStatus.CANCELED) {
            return StepResult(result = ProjectAssetUploadProcessResult.SUCCESS)
        }
        // The key leaves out the revision, so a retry after a crash reuses the same key even
        // though the stored revision did not advance.
        when (val add = remote.addProjectAsset(
            projectId = current.projectId.value,
            assetId = assetId,
            expectedRevision = current.currentRevision,
            idempotencyKey = key(current, item.localAssetId.value, "bind"),
        )) {
            is RemoteCreationResult.Success -> {
                // The add must advance the project by exactly one revision; for example, an
                // expected revision of 7 must return 8.
                if (add.value.revision != current.currentRevision + 1L) {
                    return StepResult(
                        result = markNeedsUserAction(current, index, "revision_response_invalid")
                    )
                }
                val updatedItem = bindingItem.copy(status = ProjectAssetUploadItemStatus.BOUND, failureCode = null)
                val updated = current.withAsset(index, updatedItem).copy(
                    currentRevision = add.value.revision,
                    failureCode = null,
                )
                if (!checkpointStore.saveUnlessCanceled(updated)) {
                    return StepResult(result = ProjectAssetUploadProcessResult.SUCCESS)
                }
                return StepResult(updated)
            }
            is RemoteCreationResult.Failure -> return StepResult(
                result = handleProjectFailure(current, index, add.reason)
            )
        }
    }

    /**
     * During transfer, Conflict is treated as transient and retried alongside Offline and Unknown.
     */
    private suspend fun handleTransferFailure(
        batch: ProjectAssetUploadBatchCheckpoint,
        assetIndex: Int,
        failure: CreationFailure,
    ): ProjectAssetUploadProcessResult {
        return when (failure) {
            CreationFailure.Offline,
            is CreationFailure.Conflict,
            is CreationFailure.Unknown -> ProjectAssetUploadProcessResult.RETRY
            CreationFailure.AuthenticationRequired,
            CreationFailure.IdentityRevoked,
            is CreationFailure.Rejected -> markNeedsUserAction(batch, assetIndex, failure.code())
        }
    }

    /**
     * Unlike handleTransferFailure, Conflict here needs a person. With a null assetIndex, only the
     * batch status and code are set and no item is touched.
     */
    private suspend fun handleProjectFailure(
        batch: ProjectAssetUploadBatchCheckpoint,
        assetIndex: Int?,
        failure: CreationFailure,
    ): ProjectAssetUploadProcessResult = when (failure) {
        CreationFailure.Offline,
        is CreationFailure.Unknown -> ProjectAssetUploadProcessResult.RETRY
        CreationFailure.AuthenticationRequired,
        CreationFailure.IdentityRevoked,
        is CreationFailure.Conflict,
        is CreationFailure.Rejected -> {
            if (assetIndex != null) {
                markNeedsUserAction(batch, assetIndex, failure.code())
            } else {
                checkpointStore.saveUnlessCanceled(
                    batch.copy(
                        status = ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION,
                        failureCode = failure.code(),
                    )
                )
                // SUCCESS is returned whether or not the save went through, because the batch is
                // either canceled or now terminal.
                ProjectAssetUploadProcessResult.SUCCESS
            }
        }
    }

    /**
     * Sets both the item and the batch to NEEDS_USER_ACTION with the same code. saveAssetProgress
     * keeps that batch status, and isTerminal then makes later process calls return SUCCESS at
     * once. Returns SUCCESS so callers stop.
     */
    private suspend fun markNeedsUserAction(
        batch: ProjectAssetUploadBatchCheckpoint,
        index: Int,
        failureCode: String,
    ): ProjectAssetUploadProcessResult {
        val updated = batch.withAsset(
            index,
            batch.assets[index].copy(
                status = ProjectAssetUploadItemStatus.NEEDS_USER_ACTION,
                failureCode = failureCode,
            )
        ).copy(status = ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION, failureCode = failureCode)
        saveAssetProgress(updated, index)
        return ProjectAssetUploadProcessResult.SUCCESS
    }

    /**
     * A null copy, or one whose asset is missing, never matches.
     */
    private fun ReadyLocalAssetCopy?.matches(item: ProjectAssetUploadItemCheckpoint): Boolean {
        val asset = this?.asset ?: return false
        return asset.id.equals(item.localAssetId) &&
            asset.importState == LocalAssetImportState.READY &&
            asset.mimeType == item.mimeType &&
            asset.sha256 == item.sha256 &&
            asset.sizeBytes == item.sizeBytes
    }

    /**
     * Builds a new list with one item replaced and leaves the receiver unchanged; index must be
     * within assets.
     */
    private fun ProjectAssetUploadBatchCheckpoint.withAsset(
        index: Int,
        item: ProjectAssetUploadItemCheckpoint,
    ): ProjectAssetUploadBatchCheckpoint {
        val updated = assets.toMutableList()
        updated[index] = item
        return copy(assets = updated)
    }

    /**
     * Batches in these states are not processed again by process.
     */
    private fun ProjectAssetUploadBatchStatus.isTerminal() =
        this == ProjectAssetUploadBatchStatus.READY ||
            this == ProjectAssetUploadBatchStatus.CANCELED ||
            this == ProjectAssetUploadBatchStatus.NEEDS_USER_ACTION

    /**
     * Conflict and Rejected carry their own codes; the other failures map to fixed strings.
     */
    private fun CreationFailure.code() = when (this) {
        CreationFailure.AuthenticationRequired -> "authentication_required"
        CreationFailure.IdentityRevoked -> "identity_revoked"
        CreationFailure.Offline -> "offline"
        is CreationFailure.Conflict -> code
        is CreationFailure.Rejected -> code
        is CreationFailure.Unknown -> "unknown"
    }

    // Idempotency key: SHA-256 hex of the operation id, project id and the given parts.
    private fun key(batch: ProjectAssetUploadBatchCheckpoint, vararg parts: String): String {
        // The NUL separator keeps the parts from running together, so ("ab", "c") and ("a", "bc")
        // give different keys. The result is "project-asset-" followed by 64 lowercase hex digits.
        val value = listOf(batch.clientOperationId, batch.projectId, *parts)
            .joinToString(separator = "\u0000")
        val digest = MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray())
        return "project-asset-" + digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Either batch is set, and the caller continues with it, or result is set, and the caller
     * returns it.
     */
    private data class StepResult(
        val batch: ProjectAssetUploadBatchCheckpoint? = null,
        val result: ProjectAssetUploadProcessResult? = null,
    )

    private companion object {
        /**
         * Remote session statuses: the writable ones allow new generations and uploads, while the
         * terminal ones mark the item for user action.
         */
        val WRITABLE_UPLOAD_STATUSES = setOf("open", "uploading", "ready_to_complete")
        val TERMINAL_UPLOAD_STATUSES = setOf("failed", "canceled", "expired")
    }
}
