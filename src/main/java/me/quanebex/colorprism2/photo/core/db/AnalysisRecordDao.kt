/*
 * Reads, writes and deletes analysis records in one table addressed by a kind plus a record key. A
 * single write replaces any row with the same pair, and apply runs a whole batch of mutations
 * inside one transaction.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import me.quanebex.colorprism2.photo.core.analysis.AnalysisMutation

/** 持久化：统一访问所有 analysis section 行，提供 kind 级别读写删。 */
@Dao
interface AnalysisRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun write(entity: AnalysisRecordEntity)

    @Transaction
    suspend fun apply(mutations: List<AnalysisMutation>) {
        // Mutations run in list order, so a later one for the same kind and key wins.
        mutations.forEach { mutation ->
            val value = mutation.value
            // A null value means removal; deleting an absent key changes nothing.
            if (value == null) {
                delete(
                    kind = mutation.kind,
                    key = mutation.key,
                )
            } else {
                write(
                    AnalysisRecordEntity(
                        kind = mutation.kind,
                        recordKey = mutation.key,
                        payload = value,
                    ),
                )
            }
        }
    }

    /**
     * Returns null when no row matches both kind and key.
     */
    @Query("SELECT * FROM photo_analysis_records WHERE kind = :kind AND record_key = :key")
    suspend fun read(kind: String, key: String): AnalysisRecordEntity?

    @Query("SELECT * FROM photo_analysis_records WHERE kind = :kind ORDER BY record_key")
    suspend fun list(kind: String): List<AnalysisRecordEntity>

    @Query("DELETE FROM photo_analysis_records WHERE kind = :kind AND record_key = :key")
    suspend fun delete(kind: String, key: String)
}
