/*
 * Stores upload batch checkpoints through the DAO. Each checkpoint becomes one batch entity plus
 * one item entity per asset, and loaded rows are mapped back the same way. Every write path runs
 * validate first, then passes the batch and its items to a single DAO call. An item's list
 * position is stored as selectionOrder and restored by sorting on read. cancel and the reads
 * return a new mapping of the stored rows, not the caller's object.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

class RoomProjectAssetUploadCheckpointStore(
    private val dao: ProjectAssetUploadDao,
) : ProjectAssetUploadCheckpointStore {
    override suspend fun get(batchId: String): ProjectAssetUploadBatchCheckpoint? {
        return dao.get(batchId)?.toCheckpoint()
    }

    override suspend fun getByClientOperationId(clientOperationId: ClientOperationId): ProjectAssetUploadBatchCheckpoint? {
        return dao.getByClientOperationId(clientOperationId.value)?.toCheckpoint()
    }

    override suspend fun getActiveForProject(projectId: ProjectId): ProjectAssetUploadBatchCheckpoint? {
        return dao.getActiveForProject(projectId.value)?.toCheckpoint()
    }

    /**
     * Replaces the stored batch and items unconditionally. The mapIndexed index becomes
     * selectionOrder, so assets [a, b, c] are stored with orders 0, 1 and 2.
     */
    override suspend fun save(checkpoint: ProjectAssetUploadBatchCheckpoint) {
        validate(checkpoint)
        dao.replace(
            batch = checkpoint.toEntity(),
            items = checkpoint.assets.mapIndexed { index, item ->
                item.toEntity(checkpoint.id, index)
            },
        )
    }

    /**
     * Returns the DAO's boolean from its conditional insert. Invalid input still throws in
     * validate before the DAO is reached, so an exception and a false result are separate
     * outcomes.
     */
    override suspend fun createIfNoActive(checkpoint: ProjectAssetUploadBatchCheckpoint): Boolean {
        validate(checkpoint)
        return dao.insertIfNoActive(
            batch = checkpoint.toEntity(),
            items = checkpoint.assets.mapIndexed { index, item ->
                item.toEntity(checkpoint.id, index)
            },
        )
    }

    /**
     * Same mapping as save, but the DAO decides whether the write happens and reports that
     * decision as the returned boolean.
     */
    override suspend fun saveUnlessCanceled(checkpoint: ProjectAssetUploadBatchCheckpoint): Boolean {
        validate(checkpoint)
        return dao.replaceUnlessCanceled(
            batch = checkpoint.toEntity(),
            items = checkpoint.assets.mapIndexed { index, item ->
                item.toEntity(checkpoint.id, index)
            },
        )
    }

    /**
     * Rereads the row after the conditional cancel, so the result shows the stored state whether
     * or not anything changed. It is null when no batch has this id.
     */
    override suspend fun cancel(batchId: String): ProjectAssetUploadBatchCheckpoint? {
        dao.cancelIfUnfinished(batchId)
        return dao.get(batchId)?.toCheckpoint()
    }

    override fun observeLatest(projectId: ProjectId): Flow<ProjectAssetUploadBatchCheckpoint?> {
        return dao.observeLatest(projectId.value).map { it?.toCheckpoint() }
    }

    override suspend fun recoverableBatchIds(): List<String> {
        return dao.recoverableBatchIds()
    }

    /**
     * Each failed require throws IllegalArgumentException. For revisions, initialRevision 1 with
     * currentRevision 3 passes, while currentRevision 0 fails. Two assets with the same
     * localAssetId shrink the set below the list size and are rejected. The method suspends only
     * because of the DAO lookup at the end.
     */
    private suspend fun validate(checkpoint: ProjectAssetUploadBatchCheckpoint) {
        require(checkpoint.id.isNotBlank())
        require(checkpoint.clientOperationId.value.isNotBlank())
        require(checkpoint.projectId.value.isNotBlank())
        require(checkpoint.selectionId.value.isNotBlank())
        require(checkpoint.initialRevision >= 1)
        require(checkpoint.currentRevision >= checkpoint.initialRevision)
        require(checkpoint.assets.isNotEmpty())
        require(checkpoint.assets.map { it.localAssetId }.toSet().size == checkpoint.assets.size)
        // Resaving a batch finds its own id and passes. A different batch that reuses an already
        // bound client operation id is rejected.
        val existingBatchId = dao.batchIdForClientOperation(checkpoint.clientOperationId.value)
        require(existingBatchId == null || existingBatchId == checkpoint.id) {
            "Client operation already belongs to another upload batch"
        }
    }

    /**
     * Statuses are stored by enum name, so renaming an enum constant makes valueOf throw when
     * older rows are read back.
     */
    private fun ProjectAssetUploadBatchCheckpoint.toEntity() = ProjectAssetUploadBatchEntity(
        id = id,
        clientOperationId = clientOperationId.value,
        projectId = projectId.value,
        selectionId = selectionId.value,
        initialRevision = initialRevision,
        currentRevision = currentRevision,
        policyVersion = policyVersion,
        purposesJson = json.encodeToString(PURPOSES_SERIALIZER, purposes),
        status = status.name,
        consentGrantId = consentGrantId,
        failureCode = failureCode,
        createdAtEpochMillis = createdAtEpochMillis,
    )

    private fun ProjectAssetUploadItemCheckpoint.toEntity(
        batchId: String,
        selectionOrder: Int,
    ) = ProjectAssetUploadItemEntity(
        batchId = batchId,
        localAssetId = localAssetId.value,
        selectionOrder = selectionOrder,
        displayName = displayName,
        mimeType = mimeType,
        sha256 = sha256,
        sizeBytes = sizeBytes,
        status = status.name,
        uploadSessionId = uploadSessionId,
        currentGenerationId = currentGenerationId,
        objectVersion = objectVersion,
        serverAssetId = serverAssetId,
        ingestJobId = ingestJobId,
        failureCode = failureCode,
    )

    /**
     * Sorting by selectionOrder restores the saved asset order whatever row order the DAO returns.
     * An unknown stored status string makes valueOf throw here.
     */
    private fun ProjectAssetUploadBatchWithItems.toCheckpoint() = ProjectAssetUploadBatchCheckpoint(
        id = batch.id,
        clientOperationId = ClientOperationId(batch.clientOperationId),
        projectId = ProjectId(batch.projectId),
        selectionId = PhotoSelectionId(batch.selectionId),
        initialRevision = batch.initialRevision,
        currentRevision = batch.currentRevision,
        policyVersion = batch.policyVersion,
        purposes = json.decodeFromString(PURPOSES_SERIALIZER, batch.purposesJson),
        status = ProjectAssetUploadBatchStatus.valueOf(batch.status),
        consentGrantId = batch.consentGrantId,
        assets = items.sortedBy { it.selectionOrder }.map { it.toCheckpoint() },
        failureCode = batch.failureCode,
        createdAtEpochMillis = batch.createdAtEpochMillis,
    )

    private fun ProjectAssetUploadItemEntity.toCheckpoint() = ProjectAssetUploadItemCheckpoint(
        localAssetId = LocalAssetId(localAssetId),
        displayName = displayName,
        mimeType = mimeType,
        sha256 = sha256,
        sizeBytes = sizeBytes,
        status = ProjectAssetUploadItemStatus.valueOf(status),
        uploadSessionId = uploadSessionId,
        currentGenerationId = currentGenerationId,
        objectVersion = objectVersion,
        serverAssetId = serverAssetId,
        ingestJobId = ingestJobId,
        failureCode = failureCode,
    )

    /**
     * The default Json instance and a list-of-strings serializer are shared by encoding and
     * decoding, so purposes ["a", "b"] round-trip through the stored JSON array text.
     */
    private companion object {
        val json = Json
        val PURPOSES_SERIALIZER = ListSerializer(String.serializer())
    }
}
