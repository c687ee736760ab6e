/*
 * Declares the Room queries that persist ExportOperationEntity rows in version_export_operations.
 * save writes a whole row and replaces any row it conflicts with on a key. get and findLatest
 * return one row or null. recoverable and completed split rows by the stage column, each ordered
 * by SQLite's implicit rowid.
 */
package me.quanebex.colorprism2.creation.core.export

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ExportOperationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: ExportOperationEntity)

    @Query("SELECT * FROM version_export_operations WHERE id = :id")
    suspend fun get(id: String): ExportOperationEntity?

    @Query(
        """
        SELECT * FROM version_export_operations
        WHERE version_id = :versionId AND sha256 = :sha256
        ORDER BY rowid DESC
        LIMIT 1
        """,
    )
    suspend fun findLatest(
        versionId: String,
        sha256: String,
    ): ExportOperationEntity?

    @Query(
        """
        SELECT * FROM version_export_operations
        WHERE stage NOT IN ('COMPLETED', 'FAILED')
        ORDER BY rowid
        """,
    )
    suspend fun recoverable(): List<ExportOperationEntity>

    @Query(
        """
        SELECT * FROM version_export_operations
        WHERE stage = 'COMPLETED'
        ORDER BY rowid
        """,
    )
    suspend fun completed(): List<ExportOperationEntity>
}
