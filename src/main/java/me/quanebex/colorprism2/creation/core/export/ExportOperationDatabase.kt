/*
 * Room database, schema version 1, holding only ExportOperationEntity rows and reached through
 * dao().
 */
package me.quanebex.colorprism2.creation.core.export

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ExportOperationEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class ExportOperationDatabase : RoomDatabase() {
    abstract fun dao(): ExportOperationDao
}
