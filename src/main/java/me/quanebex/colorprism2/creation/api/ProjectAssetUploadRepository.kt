/*
 * Upload operations on a project: start submits a request and returns a receipt whose batch id
 * retry and cancel take, while observe streams the project's upload state, which may be null.
 */
package me.quanebex.colorprism2.creation.api

import kotlinx.coroutines.flow.Flow

interface ProjectAssetUploadRepository {
    suspend fun start(request: ProjectAssetUploadStartRequest): CreationResult<ProjectAssetUploadReceipt>
    fun observe(projectId: ProjectId): Flow<ProjectAssetUploadState?>
    suspend fun retry(batchId: String): CreationResult<ProjectAssetUploadReceipt>
    suspend fun cancel(batchId: String): CreationResult<ProjectAssetUploadReceipt>
}
