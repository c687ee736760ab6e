/*
 * Loads and saves upload batch checkpoints by batch id or photo selection; only get and save have
 * no default body.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

interface AlbumUploadCheckpointStore {
    suspend fun get(batchId: String): AlbumUploadBatchCheckpoint?
    suspend fun getLatest(selectionId: PhotoSelectionId): AlbumUploadBatchCheckpoint? = null
    suspend fun latestSelections(limit: Int): List<AlbumUploadBatchCheckpoint> = emptyList()
    suspend fun recoverableBatchIds(): List<String> = emptyList()
    suspend fun save(checkpoint: AlbumUploadBatchCheckpoint)
    /**
     * The default flow emits a single null and then completes, so observers never see a
     * checkpoint.
     */
    fun observeLatest(selectionId: PhotoSelectionId): Flow<AlbumUploadBatchCheckpoint?> = flowOf(null)
}
