/*
 * Room database holding the batch and item tables, reached only through ProjectAssetUploadDao, at
 * schema version 1 with no exported schema.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProjectAssetUploadBatchEntity::class,
        ProjectAssetUploadItemEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class ProjectAssetUploadDatabase : RoomDatabase() {
    abstract fun dao(): ProjectAssetUploadDao
}
