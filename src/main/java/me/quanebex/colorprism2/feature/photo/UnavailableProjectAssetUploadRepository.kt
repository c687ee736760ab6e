/*
 * This project asset upload repository offers nothing. Observing any project emits a single null
 * state and completes. Starting, retrying and cancelling all return the same Rejected failure
 * coded upload_unavailable, with both other fields null.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadRepository
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState
import me.quanebex.colorprism2.creation.api.ProjectId

internal object UnavailableProjectAssetUploadRepository :
    ProjectAssetUploadRepository {
    override fun observe(projectId: ProjectId): Flow<ProjectAssetUploadState?> =
        flowOf(null)

    override suspend fun start(
        request: ProjectAssetUploadStartRequest,
    ) = CreationResult.Failure(CreationFailure.Rejected("upload_unavailable", null, null))

    override suspend fun retry(batchId: String) =
        CreationResult.Failure(CreationFailure.Rejected("upload_unavailable", null, null))

    /**
     * Cancel fails too, so callers get the same rejection for every batch operation.
     */
    override suspend fun cancel(batchId: String) =
        CreationResult.Failure(CreationFailure.Rejected("upload_unavailable", null, null))
}
