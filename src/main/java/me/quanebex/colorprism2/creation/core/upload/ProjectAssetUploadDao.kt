/*
 * Room data access for upload batches and their items, which sit in two tables linked by batchId.
 * Reads load a batch with its items in one transaction. Writes go through insertIfNoActive,
 * replace and replaceUnlessCanceled, which combine the protected single-table primitives. A batch
 * counts as active while its status is not COMPLETED, FAILED or CANCELED.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ProjectAssetUploadDao {
    /**
     * The transaction keeps the batch row and the item rows loaded into
     * ProjectAssetUploadBatchWithItems consistent with each other.
     */
    @Transaction
    @Query("SELECT * FROM project_asset_upload_batches WHERE id = :batchId")
    abstract suspend fun get(batchId: String): ProjectAssetUploadBatchWithItems?

    @Transaction
    @Query("SELECT * FROM project_asset_upload_batches WHERE clientOperationId = :clientOperationId")
    abstract suspend fun getByClientOperationId(clientOperationId: String): ProjectAssetUploadBatchWithItems?

    @Transaction
    @Query(
        """
        SELECT * FROM project_asset_upload_batches
        WHERE projectId = :projectId
          AND status NOT IN ('COMPLETED', 'FAILED', 'CANCELED')
        ORDER BY updatedAt DESC
        LIMIT 1
        """
    )
    /**
     * Picks the most recently updated non-terminal batch, and returns null when the project has
     * none.
     */
    abstract suspend fun getActiveForProject(projectId: String): ProjectAssetUploadBatchWithItems?

    @Transaction
    @Query(
        """
        SELECT * FROM project_asset_upload_batches
        WHERE projectId = :projectId
        ORDER BY createdAt DESC, id DESC
        LIMIT 1
        """
    )
    /**
     * Unlike getActiveForProject, this also returns finished batches; id DESC breaks ties between
     * equal createdAt values.
     */
    abstract fun observeLatest(projectId: String): Flow<ProjectAssetUploadBatchWithItems?>

    @Query(
        """
        SELECT id FROM project_asset_upload_batches
        WHERE status NOT IN ('COMPLETED', 'FAILED', 'CANCELED')
        ORDER BY createdAt
        """
    )
    /**
     * Lists the ids of non-terminal batches, oldest createdAt first.
     */
    abstract suspend fun recoverableBatchIds(): List<String>

    @Query("SELECT id FROM project_asset_upload_batches WHERE clientOperationId = :clientOperationId LIMIT 1")
    abstract suspend fun batchIdForClientOperation(clientOperationId: String): String?

    @Query(
        """
        SELECT id FROM project_asset_upload_batches
        WHERE projectId = :projectId
          AND status NOT IN ('COMPLETED', 'FAILED', 'CANCELED')
        LIMIT 1
        """
    )
    protected abstract suspend fun activeBatchIdForProject(projectId: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putBatch(entity: ProjectAssetUploadBatchEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putItems(entities: List<ProjectAssetUploadItemEntity>)

    @Query("DELETE FROM project_asset_upload_items WHERE batchId = :batchId")
    protected abstract suspend fun deleteItems(batchId: String)

    @Transaction
    open suspend fun insertIfNoActive(
        batch: ProjectAssetUploadBatchEntity,
        items: List<ProjectAssetUploadItemEntity>,
    ): Boolean {
        // Refuses when the project already has a non-terminal batch or the client operation id was
        // already used, so a repeated request cannot start a second batch.
        if (activeBatchIdForProject(batch.projectId) != null) return false
        if (batchIdForClientOperation(batch.clientOperationId) != null) return false
        putBatch(batch)
        if (items.isNotEmpty()) putItems(items)
        return true
    }

    @Transaction
    open suspend fun replace(
        batch: ProjectAssetUploadBatchEntity,
        items: List<ProjectAssetUploadItemEntity>,
    ) {
        putBatch(batch)
        // Deleting the batch's items before reinserting removes items missing from the new list,
        // because REPLACE alone only overwrites rows with matching keys.
        deleteItems(batch.id)
        if (items.isNotEmpty()) putItems(items)
    }

    @Transaction
    open suspend fun replaceUnlessCanceled(
        batch: ProjectAssetUploadBatchEntity,
        items: List<ProjectAssetUploadItemEntity>,
    ): Boolean {
        // A missing row gives a null status, so an unknown batch is still written; only an already
        // canceled batch is left untouched and reported as false.
        if (status(batch.id) == "CANCELED") return false
        putBatch(batch)
        deleteItems(batch.id)
        if (items.isNotEmpty()) putItems(items)
        return true
    }

    @Query("SELECT status FROM project_asset_upload_batches WHERE id = :batchId")
    protected abstract suspend fun status(batchId: String): String?

    @Query(
        """
        UPDATE project_asset_upload_batches
        SET displayPhase = 'Canceled',
            displayMessage = '已取消项目资产上传',
            progressCurrent = progressTotal,
            progressDeterminate = 0,
            retryable = 0,
            canceled = 1,
            error = NULL,
            status = 'CANCELED',
            updatedAt = updatedAt + 1
        WHERE id = :batchId
          AND status NOT IN ('COMPLETED', 'FAILED', 'CANCELED')
        """
    )
    /**
     * Returns the count of updated rows: 1 when canceled, 0 when the batch is absent or already
     * finished. updatedAt + 1 makes the row newer, so 1000 becomes 1001.
     */
    abstract suspend fun cancelIfUnfinished(batchId: String): Int
}
