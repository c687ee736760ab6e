/*
 * Stores album upload batch checkpoints through AlbumUploadDao by turning each domain checkpoint
 * into one batch row plus one row per asset, and turning the rows back on read. save checks a
 * checkpoint first, then gives the batch entity and its indexed asset entities to dao.replace in
 * one call. Asset order survives because each asset's list index is written as selectionOrder and
 * rows are sorted by it when read. Statuses are stored by enum name, the origin by its apiValue
 * and purposes as a JSON list of strings.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

class RoomAlbumUploadCheckpointStore(
    private val dao: AlbumUploadDao,
) : AlbumUploadCheckpointStore {
    /**
     * The limit is clamped into 1..10 before it reaches the DAO, so 0 asks for 1 batch and 50 asks
     * for 10.
     */
    override suspend fun latestSelections(limit: Int): List<AlbumUploadBatchCheckpoint> =
        dao.latestSelections(limit.coerceIn(1, 10)).map(::toCheckpoint)

    /**
     * Returns null when the DAO finds no batch with this id.
     */
    override suspend fun get(batchId: String): AlbumUploadBatchCheckpoint? =
        dao.get(batchId)?.let(::toCheckpoint)

    override suspend fun save(checkpoint: AlbumUploadBatchCheckpoint) {
        // Each require throws IllegalArgumentException, so a bad checkpoint is rejected before the
        // DAO sees anything.
        require(checkpoint.id.isNotBlank())
        require(checkpoint.selectionId.value.isNotBlank())
        require(checkpoint.originId.isNotBlank())
        // Batches that originate from an album selection must point back at that selection.
        require(
            checkpoint.origin != AlbumUploadOrigin.ALBUM_SELECTION ||
                checkpoint.originId == checkpoint.selectionId.value,
        )
        // Rejects duplicate local asset ids: for assets a, b, a the set holds 2 ids against a list
        // of 3, so the save fails.
        require(checkpoint.assets.map { it.localAssetId }.toSet().size == checkpoint.assets.size)
        // The list index becomes selectionOrder, so the first asset gets 0, the second 1, and so
        // on.
        dao.replace(
            batch = checkpoint.toEntity(),
            assets = checkpoint.assets.mapIndexed { index, asset ->
                asset.toEntity(
                    batchId = checkpoint.id,
                    order = index,
                )
            },
        )
    }

    /**
     * A null from the DAO stays null in the flow; only present rows are converted.
     */
    override fun observeLatest(selectionId: PhotoSelectionId): Flow<AlbumUploadBatchCheckpoint?> =
        dao.observeLatest(selectionId.value).map { it?.let(::toCheckpoint) }

    override suspend fun getLatest(selectionId: PhotoSelectionId): AlbumUploadBatchCheckpoint? =
        dao.getLatest(selectionId.value)?.let(::toCheckpoint)

    /**
     * The ids come straight from the DAO without any conversion.
     */
    override suspend fun recoverableBatchIds(): List<String> = dao.recoverableBatchIds()

    private fun AlbumUploadBatchCheckpoint.toEntity() = AlbumUploadBatchEntity(
        id = id,
        selectionId = selectionId.value,
        origin = origin.apiValue,
        originId = originId,
        policyVersion = policyVersion,
        purposesJson = json.encodeToString(PURPOSES_SERIALIZER, purposes),
        status = status.name,
        sessionId = sessionId,
        sessionVersion = sessionVersion,
        sessionSelectionAttached = sessionSelectionAttached,
        consentGrantId = consentGrantId,
        failureCode = failureCode,
        createdAtEpochMillis = createdAtEpochMillis,
    )

    private fun AlbumUploadAssetCheckpoint.toEntity(batchId: String, order: Int) = AlbumUploadAssetEntity(
        batchId = batchId,
        localAssetId = localAssetId.value,
        selectionOrder = order,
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
     * The origin lookup uses single, so a stored value that matches no entry, or more than one,
     * throws; valueOf also throws on an unknown status name. Assets are sorted by selectionOrder,
     * so they come back in the order save wrote them, whatever order the DAO returns.
     */
    private fun toCheckpoint(batch: AlbumUploadBatchWithAssets) = AlbumUploadBatchCheckpoint(
        id = batch.batch.id,
        selectionId = PhotoSelectionId(batch.batch.selectionId),
        origin = AlbumUploadOrigin.entries.single { it.apiValue == batch.batch.origin },
        originId = batch.batch.originId,
        policyVersion = batch.batch.policyVersion,
        purposes = json.decodeFromString(PURPOSES_SERIALIZER, batch.batch.purposesJson),
        status = AlbumUploadBatchStatus.valueOf(batch.batch.status),
        sessionId = batch.batch.sessionId,
        sessionVersion = batch.batch.sessionVersion,
        sessionSelectionAttached = batch.batch.sessionSelectionAttached,
        consentGrantId = batch.batch.consentGrantId,
        assets = batch.assets.sortedBy(AlbumUploadAssetEntity::selectionOrder).map(::toCheckpoint),
        failureCode = batch.batch.failureCode,
        createdAtEpochMillis = batch.batch.createdAtEpochMillis,
    )

    private fun toCheckpoint(asset: AlbumUploadAssetEntity) = AlbumUploadAssetCheckpoint(
        localAssetId = LocalAssetId(asset.localAssetId),
        displayName = asset.displayName,
        mimeType = asset.mimeType,
        sha256 = asset.sha256,
        sizeBytes = asset.sizeBytes,
        status = AlbumUploadAssetStatus.valueOf(asset.status),
        uploadSessionId = asset.uploadSessionId,
        currentGenerationId = asset.currentGenerationId,
        objectVersion = asset.objectVersion,
        serverAssetId = asset.serverAssetId,
        ingestJobId = asset.ingestJobId,
        failureCode = asset.failureCode,
    )

    private companion object {
        // The same default Json encodes purposes in toEntity and decodes them in toCheckpoint, so
        // the column is read back in the format it was written.
        private val json = Json
        // Purposes are stored as a JSON array of strings, for example ["a","b"].
        private val PURPOSES_SERIALIZER = ListSerializer(String.serializer())
    }
}
