/*
 * This album upload repository offers nothing. Observing any selection emits one null state and
 * completes. Starting or retrying always returns a Rejected failure with the code
 * upload_unavailable and both other fields null.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.quanebex.colorprism2.creation.api.AlbumUploadRepository
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.photo.api.PhotoSelectionId

internal object UnavailableAlbumUploadRepository : AlbumUploadRepository {
    override fun observe(selectionId: PhotoSelectionId): Flow<AlbumUploadState?> = flowOf(null)

    override suspend fun start(
        request: AlbumUploadStartRequest,
    ) = CreationResult.Failure(CreationFailure.Rejected("upload_unavailable", null, null))

    override suspend fun retry(
        batchId: String,
    ) = CreationResult.Failure(CreationFailure.Rejected("upload_unavailable", null, null))
}
