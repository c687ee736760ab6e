/*
 * Contract for album uploads: start a batch for a selection, watch that selection's upload state,
 * and retry a batch by its receipt's batch id.
 */
package me.quanebex.colorprism2.creation.api

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

interface AlbumUploadRepository {
    suspend fun start(request: AlbumUploadStartRequest): CreationResult<AlbumUploadReceipt>
    /**
     * The flow may emit null for a selection.
     */
    fun observe(selectionId: PhotoSelectionId): Flow<AlbumUploadState?>
    suspend fun retry(batchId: String): CreationResult<AlbumUploadReceipt>

    /** Lists selections whose upload is ready; the default implementation returns none. */
    suspend fun listReadySelections(limit: Int = 10): CreationResult<List<AlbumUploadState>> =
        CreationResult.Success(emptyList())
}
