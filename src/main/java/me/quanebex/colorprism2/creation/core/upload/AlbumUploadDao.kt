/*
 * Reads batches with their assets by id, by selection, or newest first, and writes a batch only
 * through replace. Replace stores the batch row and its complete asset set in one transaction.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class AlbumUploadDao {
    @Query("SELECT * FROM album_upload_batches WHERE id = :batchId")
    abstract suspend fun get(batchId: String): AlbumUploadBatchWithAssets?

    @Query("SELECT * FROM album_upload_batches WHERE selection_id = :selectionId ORDER BY created_at_epoch_ms DESC LIMIT 1")
    abstract suspend fun getLatest(selectionId: String): AlbumUploadBatchWithAssets?

    @Query("SELECT * FROM album_upload_batches WHERE selection_id = :selectionId ORDER BY created_at_epoch_ms DESC LIMIT 1")
    abstract fun observeLatest(selectionId: String): Flow<AlbumUploadBatchWithAssets?>

    /**
     * Returns rows whose status is one of the six listed values, oldest created first.
     */
    @Query("SELECT * FROM album_upload_batches WHERE status IN ('INITIALIZED', 'WAITING_FOR_UPLOAD', 'UPLOADING', 'UPLOADED', 'AUTHORIZING_BUNDLE', 'WAITING_FOR_INGEST') ORDER BY created_at_epoch_ms ASC")
    abstract suspend fun recoverableBatchIds(): List<String>

    @Query("SELECT * FROM album_upload_batches ORDER BY created_at_epoch_ms DESC LIMIT :limit")
    abstract suspend fun latestSelections(limit: Int): List<AlbumUploadBatchWithAssets>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putBatch(entity: AlbumUploadBatchEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putAssets(entities: List<AlbumUploadAssetEntity>)

    @Query("DELETE FROM album_upload_assets WHERE batch_id = :batchId")
    protected abstract suspend fun deleteAssets(batchId: String)

    @Transaction
    open suspend fun replace(batch: AlbumUploadBatchEntity, assets: List<AlbumUploadAssetEntity>) {
        // The batch row goes in first because each asset row's batch_id must reference an existing
        // batch.
        putBatch(batch)
        // Clears every stored asset row for this id so that assets missing from the new list do
        // not remain; for example, stored A, B, C replaced with A, B leaves only A and B.
        deleteAssets(batch.id)
        // An empty list leaves the batch with no assets.
        if (assets.isNotEmpty()) {
            putAssets(assets)
        }
    }

}
