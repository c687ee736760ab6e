/*
 * Manages imported local asset rows grouped by selection key, and each query returns them in
 * selection_order. Inserts and updates abort on a conflict, and insertAll runs its inserts in one
 * transaction, so a failure leaves none of them stored.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalAssetDao {
    /**
     * The Flow emits a fresh list whenever the table changes, because Room reruns the query.
     */
    @Query("SELECT * FROM local_asset_imports WHERE selection_key = :selectionKey ORDER BY selection_order")
    fun observe(selectionKey: String): Flow<List<LocalAssetEntity>>

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: LocalAssetEntity)

    @Transaction
    suspend fun insertAll(entities: List<LocalAssetEntity>) {
        entities.forEach { insert(it) }
    }

    /**
     * Returns the number of rows changed; zero means no row matched the entity's key.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    suspend fun update(entity: LocalAssetEntity): Int

    @Query("SELECT * FROM local_asset_imports WHERE selection_key = :selectionKey ORDER BY selection_order")
    suspend fun list(selectionKey: String): List<LocalAssetEntity>

    @Query("DELETE FROM local_asset_imports WHERE selection_key = :selectionKey AND local_asset_id = :assetId")
    suspend fun delete(selectionKey: String, assetId: String): Int

    @Query("SELECT * FROM local_asset_imports WHERE selection_key = :selectionKey AND local_asset_id = :assetId")
    suspend fun find(selectionKey: String, assetId: String): LocalAssetEntity?
}
