/*
 * Declares the suspend API for persisting upload batch checkpoints. It covers plain and
 * conditional saves, and lookups by batch id, by client operation id, or by a project's active
 * batch. It also offers a Flow of each project's latest checkpoint, a list of recoverable batch
 * ids, and cancellation.
 */
package me.quanebex.colorprism2.creation.core.upload

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ProjectId

interface ProjectAssetUploadCheckpointStore {
    suspend fun save(checkpoint: ProjectAssetUploadBatchCheckpoint)

    suspend fun saveUnlessCanceled(checkpoint: ProjectAssetUploadBatchCheckpoint): Boolean

    suspend fun createIfNoActive(checkpoint: ProjectAssetUploadBatchCheckpoint): Boolean

    suspend fun get(batchId: String): ProjectAssetUploadBatchCheckpoint?

    suspend fun getByClientOperationId(clientOperationId: ClientOperationId): ProjectAssetUploadBatchCheckpoint?

    suspend fun getActiveForProject(projectId: ProjectId): ProjectAssetUploadBatchCheckpoint?

    fun observeLatest(projectId: ProjectId): Flow<ProjectAssetUploadBatchCheckpoint?>

    suspend fun recoverableBatchIds(): List<String>

    suspend fun cancel(batchId: String): ProjectAssetUploadBatchCheckpoint?
}
