/*
 * Drives one album upload batch through a remote pipeline, resuming from a stored checkpoint so a
 * rerun skips steps that already finished. process creates the remote session, attaches the
 * selected assets and obtains consent, saving the batch after each step. It then transfers all
 * assets in parallel: each worker creates or reconciles an upload session, creates a generation,
 * streams the local private copy and completes the upload. Workers write only their own asset slot
 * back to the store under a shared lock, and process re-reads the store afterwards to derive the
 * final batch status.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy

/**
 * Runs as the batch processor over a checkpoint store, a source of local private copies and a
 * remote API, all passed in by the caller.
 */
class AlbumUploadProcessor(
    private val checkpointStore: AlbumUploadCheckpointStore,
    private val copySource: ReadyLocalAssetSource,
    private val remote: AlbumUploadRemote
) : AlbumUploadBatchProcessor {
    override suspend fun process(batchId: String): AlbumUploadProcessResult {
        // A batch that is not in the store is reported as SUCCESS, since there is nothing left to
        // run.
        var batch = checkpointStore.get(batchId) ?: return AlbumUploadProcessResult.SUCCESS
        // READY and NEEDS_USER_ACTION batches end the run at once with no remote calls.
        if (
            batch.status == AlbumUploadBatchStatus.READY ||
            batch.status == AlbumUploadBatchStatus.NEEDS_USER_ACTION
        ) {
            return AlbumUploadProcessResult.SUCCESS
        }

        // The idempotency key depends only on the batch id, so a rerun after a crash between the
        // call and the save sends the same key again.
        if (batch.sessionId == null) {
            when (
                val result = remote.createSession(
                    origin = batch.origin,
                    originId = batch.originId,
                    idempotencyKey = key(batch.id, "session")
                )
            ) {
                is RemoteCreationResult.Success -> {
                    batch = batch.copy(
                        sessionId = result.value.id,
                        sessionVersion = result.value.version
                    )
                    // Saving before the next step means a later failure does not lose the session
                    // id.
                    checkpointStore.save(batch)
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason)
            }
        }

        // Attachment is skipped once consent exists or the selection is already attached; a
        // missing session version falls back to 1.
        if (batch.consentGrantId == null && !batch.sessionSelectionAttached) {
            when (
                val result = remote.attachSessionAssets(
                    sessionId = requireNotNull(batch.sessionId),
                    expectedVersion = batch.sessionVersion ?: 1L,
                    clientAssetIds = batch.assets.map { it.localAssetId.value },
                    idempotencyKey = key(batch.id, "attach-assets")
                )
            ) {
                is RemoteCreationResult.Success -> {
                    batch = batch.copy(
                        sessionVersion = result.value.version,
                        sessionSelectionAttached = true
                    )
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason)
            }
            // Reached only on success, because the failure branch has already returned.
            checkpointStore.save(batch)
        }

        // Consent covers the same client asset ids that were attached, and the saved grant id lets
        // later runs skip this step.
        if (batch.consentGrantId == null) {
            when (
                val result = remote.createConsent(
                    sessionId = requireNotNull(batch.sessionId),
                    clientAssetIds = batch.assets.map { it.localAssetId.value },
                    purposes = batch.purposes,
                    policyVersion = batch.policyVersion,
                    idempotencyKey = key(batch.id, "consent")
                )
            ) {
                is RemoteCreationResult.Success -> {
                    batch = batch.copy(consentGrantId = result.value.id)
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason)
            }
            checkpointStore.save(batch)
        }

        // Each asset runs on the IO dispatcher and takes the localCopies permit before the uploads
        // permit, always in that order. Every worker gets the same batch snapshot and persists
        // progress only through saveAssetProgress. awaitAll returns the per-asset results in asset
        // order.
        val transferResults = coroutineScope {
            batch.assets.indices.map { index ->
                async(Dispatchers.IO) {
                    UploadConcurrency.localCopies.withPermit {
                        UploadConcurrency.uploads.withPermit {
                            transferAsset(batch, index)
                        }
                    }
                }
            }.awaitAll()
        }
        // The local batch is stale because workers saved to the store, not to this variable, so it
        // is read again here.
        batch = checkpointStore.get(batchId) ?: return AlbumUploadProcessResult.SUCCESS
        // Any worker that flagged user action has already set the batch to NEEDS_USER_ACTION, and
        // that status is kept.
        if (batch.status == AlbumUploadBatchStatus.NEEDS_USER_ACTION) return AlbumUploadProcessResult.SUCCESS

        // For example, with three assets where two are READY and one is INGESTING, allReady is
        // false and the batch stays PROCESSING.
        val allReady = batch.assets.all { it.status == AlbumUploadAssetStatus.READY }
        val nextStatus = if (allReady) AlbumUploadBatchStatus.READY else AlbumUploadBatchStatus.PROCESSING
        batch = batch.copy(status = nextStatus)
        checkpointStore.save(batch)

        // READY wins first; otherwise any RETRY from a worker gives RETRY; otherwise, for example
        // when every remaining asset is INGESTING, the batch waits for ingest.
        return when {
            nextStatus == AlbumUploadBatchStatus.READY -> AlbumUploadProcessResult.SUCCESS
            AlbumUploadProcessResult.RETRY in transferResults -> AlbumUploadProcessResult.RETRY
            else -> AlbumUploadProcessResult.WAITING_FOR_INGEST
        }
    }

    /**
     * Moves one asset forward from its checkpoint and returns its own result. Every change is
     * persisted through saveAssetProgress, so a later rerun resumes from the last saved stage.
     */
    internal suspend fun transferAsset(
        initial: AlbumUploadBatchCheckpoint,
        index: Int
    ): AlbumUploadProcessResult {
        var batch = initial
        var asset = initial.assets[index]
        // Assets that are already READY are skipped without any remote call.
        if (asset.status == AlbumUploadAssetStatus.READY) return AlbumUploadProcessResult.SUCCESS

        // Without an upload session id one is created; otherwise the existing session is fetched
        // and reconciled with the server state.
        val uploadSession = if (asset.uploadSessionId == null) {
            when (
                val result = remote.createUploadSession(
                    sessionId = requireNotNull(batch.sessionId),
                    asset = asset,
                    consentGrantId = requireNotNull(batch.consentGrantId),
                    idempotencyKey = key(batch.id, asset.localAssetId.value, "upload")
                )
            ) {
                is RemoteCreationResult.Success -> {
                    asset = asset.copy(
                        status = AlbumUploadAssetStatus.UPLOADING,
                        uploadSessionId = result.value.id,
                        currentGenerationId = result.value.currentGenerationId
                    )
                    batch = withAsset(batch, index, asset)
                    saveAssetProgress(batch, index)
                    result.value
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason, index)
            }
        } else {
            when (val result = remote.getUploadSession(asset.uploadSessionId!!)) {
                is RemoteCreationResult.Success -> {
                    val serverAsset = asset
                    val serverState = requireNotNull(result.value)
                    // A non-null result means the server already holds the content (ready, frozen
                    // or ingesting), so nothing is uploaded again.
                    val reconciledAsset = convergeServerState(serverAsset, serverState)
                    if (reconciledAsset != null) {
                        batch = withAsset(batch, index, reconciledAsset)
                        saveAssetProgress(batch, index)
                        return AlbumUploadProcessResult.SUCCESS
                    }
                    // A failed, canceled or expired session needs the user; for example "expired"
                    // is stored as the code upload_session_expired.
                    if (
                        serverState.status in TERMINAL_FAILURE_STATUSES
                    ) {
                        return markAssetNeedsUserAction(
                            batch,
                            index,
                            "upload_session_${serverState.status}"
                        )
                    }
                    // Any status that is neither converged, terminal nor writable is left for a
                    // later run.
                    if (serverState.status !in WRITABLE_UPLOAD_STATUSES) {
                        return AlbumUploadProcessResult.RETRY
                    }
                    // The server moved to another generation, so the object version is dropped and
                    // the content is uploaded again under that generation.
                    if (serverState.currentGenerationId != asset.currentGenerationId) {
                        asset = asset.copy(
                            currentGenerationId = serverState.currentGenerationId,
                            objectVersion = null
                        )
                        batch = withAsset(batch, index, asset)
                        saveAssetProgress(batch, index)
                    }
                    serverState
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason, index)
            }
        }

        val uploadSessionId = requireNotNull(asset.uploadSessionId)

        // Content is uploaded only when the object version or generation is missing; otherwise
        // control goes straight to completion below.
        if (asset.objectVersion == null || asset.currentGenerationId == null) {
            // A failed open counts as a missing copy and ends in the same user-action outcome as a
            // mismatch.
            val copy = try {
                copySource.open(batch.selectionId.value, asset.localAssetId.value)
            } catch (_: IOException) {
                null
            }
            // The copy must be READY and match the checkpoint's asset id, MIME type, hash and
            // size; otherwise it is not uploaded.
            if (!copy.matches(asset)) {
                return markAssetNeedsUserAction(batch, index, "private_copy_unavailable")
            }
            // The server's current generation takes priority, and the local one is used only when
            // the server reports none.
            val generationExpectedVersion = uploadSession.currentGenerationId
                ?: asset.currentGenerationId
            // Including the current generation, or "initial" when there is none, gives each new
            // generation attempt its own key while retries of one attempt reuse it.
            val generation = when (
                val result = remote.createGeneration(
                    uploadSessionId = uploadSessionId,
                    expectedCurrentGenerationId = generationExpectedVersion,
                    idempotencyKey = key(
                        batch.id,
                        asset.localAssetId.value,
                        asset.currentGenerationId ?: "initial",
                        "generation"
                    )
                )
            ) {
                is RemoteCreationResult.Success -> {
                    asset = asset.copy(
                        status = AlbumUploadAssetStatus.UPLOADING,
                        currentGenerationId = result.value.id
                    )
                    batch = withAsset(batch, index, asset)
                    saveAssetProgress(batch, index)
                    result.value
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, result.reason, index)
            }
            // copy is non-null here because matches returns true only for a non-null copy; the
            // stream is opened by the remote through the lambda.
            val uploaded = try {
                remote.putContent(
                    uploadSessionId = uploadSessionId,
                    generationId = generation.id,
                    sha256 = asset.sha256,
                    sizeBytes = asset.sizeBytes,
                    openContent = { copy!!.open() }
                )
            } catch (_: IOException) {
                // An I/O error while reading the local copy is treated like an unavailable copy.
                return markAssetNeedsUserAction(batch, index, "private_copy_unavailable")
            }
            val version = when (uploaded) {
                is RemoteCreationResult.Success -> {
                    // Without an object version the run is retried and nothing is saved, so the
                    // next run uploads the content again.
                    val objectVersion = uploaded.value.objectVersion
                        ?: return AlbumUploadProcessResult.RETRY
                    // The server must confirm the same generation id that was uploaded to.
                    if (uploaded.value.id != generation.id) {
                        return markAssetNeedsUserAction(
                            batch,
                            index,
                            "upload_generation_mismatch"
                        )
                    }
                    objectVersion
                }
                is RemoteCreationResult.Failure -> return handleFailure(batch, uploaded.reason, index)
            }
            // The object version is saved before completing, so a rerun goes straight to
            // completion without uploading again.
            asset = asset.copy(objectVersion = version)
            batch = withAsset(batch, index, asset)
            saveAssetProgress(batch, index)
            return complete(batch, index, asset, uploadSessionId).result
                ?: AlbumUploadProcessResult.SUCCESS
        }

        // Reached only when the content was uploaded in an earlier run.
        val completion = complete(batch, index, asset, uploadSessionId)
        completion.result?.let { return it }
        requireNotNull(completion.batch)
        return AlbumUploadProcessResult.SUCCESS
    }

    /**
     * Re-reads the stored batch under the shared lock and replaces only this asset's slot, so
     * parallel workers do not overwrite each other. The batch status changes only to
     * NEEDS_USER_ACTION, a new failure code replaces the stored one, and nothing is saved if the
     * batch has left the store.
     */
    private suspend fun saveAssetProgress(
        proposed: AlbumUploadBatchCheckpoint,
        index: Int
    ) {
        UploadConcurrency.checkpoints.withLock {
            val fresh = checkpointStore.get(proposed.id) ?: return
            val merged = withAsset(fresh, index, proposed.assets[index])
            checkpointStore.save(
                merged.copy(
                    status = if (proposed.status == AlbumUploadBatchStatus.NEEDS_USER_ACTION) {
                        proposed.status
                    } else {
                        fresh.status
                    },
                    failureCode = proposed.failureCode ?: fresh.failureCode
                )
            )
        }
    }

    /**
     * Returns a result with the updated batch on success or the failure outcome otherwise;
     * transferAsset uses the second to return early.
     */
    private suspend fun complete(
        batch: AlbumUploadBatchCheckpoint,
        index: Int,
        asset: AlbumUploadAssetCheckpoint,
        uploadSessionId: String
    ): CompletionResult {
        val generationId = requireNotNull(asset.currentGenerationId)
        val objectVersion = requireNotNull(asset.objectVersion)
        return when (
            val result = remote.completeUpload(
                uploadSessionId = uploadSessionId,
                generationId = generationId,
                objectVersion = objectVersion,
                sha256 = asset.sha256,
                sizeBytes = asset.sizeBytes,
                idempotencyKey = key(batch.id, asset.localAssetId.value, generationId, "complete")
            )
        ) {
            is RemoteCreationResult.Success -> {
                // Only a "ready" session makes the asset READY; any other successful completion
                // leaves it INGESTING.
                val updatedAsset = asset.copy(
                    status = if (result.value.uploadSession.status == "ready") {
                        AlbumUploadAssetStatus.READY
                    } else {
                        AlbumUploadAssetStatus.INGESTING
                    },
                    currentGenerationId = result.value.uploadSession.currentGenerationId ?: generationId,
                    serverAssetId = result.value.uploadSession.assetId,
                    ingestJobId = result.value.ingestJobId
                )
                val updatedBatch = withAsset(batch, index, updatedAsset)
                saveAssetProgress(updatedBatch, index)
                CompletionResult(batch = updatedBatch)
            }
            is RemoteCreationResult.Failure -> {
                CompletionResult(result = handleFailure(batch, result.reason, index))
            }
        }
    }

    /**
     * Maps server statuses that need no further upload to asset states and returns null for every
     * other status.
     */
    private fun convergeServerState(
        asset: AlbumUploadAssetCheckpoint,
        session: RemoteUploadSession
    ): AlbumUploadAssetCheckpoint? = when (session.status) {
        "ready" -> asset.copy(
            status = AlbumUploadAssetStatus.READY,
            currentGenerationId = session.currentGenerationId ?: asset.currentGenerationId,
            serverAssetId = session.assetId
        )
        "frozen", "ingesting" -> asset.copy(
            status = AlbumUploadAssetStatus.INGESTING,
            currentGenerationId = session.currentGenerationId ?: asset.currentGenerationId,
            serverAssetId = session.assetId
        )
        else -> null
    }

    /**
     * Offline, conflict and unknown failures return RETRY and save nothing. Authentication,
     * revoked identity and rejection mark the batch NEEDS_USER_ACTION and return SUCCESS.
     * Batch-level steps save the whole batch, while asset steps go through the merging save.
     */
    private suspend fun handleFailure(
        batch: AlbumUploadBatchCheckpoint,
        failure: CreationFailure,
        index: Int? = null
    ): AlbumUploadProcessResult = when (failure) {
        CreationFailure.Offline,
        is CreationFailure.Conflict,
        is CreationFailure.Unknown -> AlbumUploadProcessResult.RETRY
        CreationFailure.AuthenticationRequired,
        CreationFailure.IdentityRevoked,
        is CreationFailure.Rejected -> {
            val updated = batch.copy(
                status = AlbumUploadBatchStatus.NEEDS_USER_ACTION,
                failureCode = failure.code()
            )
            if (index == null) checkpointStore.save(updated) else saveAssetProgress(updated, index)
            AlbumUploadProcessResult.SUCCESS
        }
    }

    /**
     * Marks both the asset and the batch with the same failure code, then returns SUCCESS.
     */
    private suspend fun markAssetNeedsUserAction(
        batch: AlbumUploadBatchCheckpoint,
        index: Int,
        failureCode: String
    ): AlbumUploadProcessResult {
        val updatedAsset = batch.assets[index].copy(
            status = AlbumUploadAssetStatus.NEEDS_USER_ACTION,
            failureCode = failureCode
        )
        val updated = withAsset(batch, index, updatedAsset).copy(
            status = AlbumUploadBatchStatus.NEEDS_USER_ACTION,
            failureCode = failureCode
        )
        saveAssetProgress(updated, index)
        return AlbumUploadProcessResult.SUCCESS
    }

    /**
     * Receiver extension on a nullable copy, so a null copy gives false.
     */
    private fun ReadyLocalAssetCopy?.matches(
        asset: AlbumUploadAssetCheckpoint
    ): Boolean = this != null &&
        this.asset.id == asset.localAssetId &&
        this.asset.importState == LocalAssetImportState.READY &&
        this.asset.mimeType == asset.mimeType &&
        this.asset.sha256 == asset.sha256 &&
        this.asset.sizeBytes == asset.sizeBytes

    /**
     * Copies the asset list and replaces one slot; the index must lie within the list.
     */
    private fun withAsset(
        batch: AlbumUploadBatchCheckpoint,
        index: Int,
        asset: AlbumUploadAssetCheckpoint
    ): AlbumUploadBatchCheckpoint = batch.copy(
        assets = batch.assets.toMutableList().also { assets -> assets[index] = asset }
    )

    /**
     * Conflict and Rejected carry their own code; the other failures use fixed strings.
     */
    private fun CreationFailure.code(): String = when (this) {
        CreationFailure.AuthenticationRequired -> "authentication_required"
        CreationFailure.IdentityRevoked -> "identity_revoked"
        CreationFailure.Offline -> "offline"
        is CreationFailure.Conflict -> code
        is CreationFailure.Rejected -> code
        is CreationFailure.Unknown -> "unknown"
    }

    /**
     * Parts are joined with a NUL separator so that ("ab", "c") and ("a", "bc") hash differently.
     * The SHA-256 digest becomes 64 hex characters after "album-", and the same parts always give
     * the same key.
     */
    private fun key(vararg parts: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString(separator = "\u0000").encodeToByteArray())
        return "album-" + digest.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Only one field is set on each path: batch on success, result on failure.
     */
    private data class CompletionResult(
        val batch: AlbumUploadBatchCheckpoint? = null,
        val result: AlbumUploadProcessResult? = null
    )

    private companion object {
        /**
         * Server upload session statuses in which a new generation can still be created and
         * uploaded.
         */
        val WRITABLE_UPLOAD_STATUSES = setOf("open", "uploading", "ready_to_complete")
        /**
         * Server statuses that end the session and need the user.
         */
        val TERMINAL_FAILURE_STATUSES = setOf("failed", "canceled", "expired")
    }
}
