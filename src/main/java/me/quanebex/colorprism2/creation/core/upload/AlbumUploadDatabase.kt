/*
 * Declares the Room database at schema version 2 over the batch and asset tables, plus the manual
 * step that upgrades a version 1 file.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        AlbumUploadBatchEntity::class,
        AlbumUploadAssetEntity::class,
    ],
    version = 2,
)
abstract class AlbumUploadDatabase : RoomDatabase() {
    abstract fun dao(): AlbumUploadDao
}

val ALBUM_UPLOAD_MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `album_upload_batches` ADD COLUMN `origin` TEXT NOT NULL DEFAULT 'album_selection'")
        db.execSQL("ALTER TABLE `album_upload_batches` ADD COLUMN `origin_id` TEXT NOT NULL DEFAULT ''")
        // Backfills origin_id from selection_id for rows that received the empty default; for
        // example, a row with selection_id s1 ends with origin_id s1.
        db.execSQL("UPDATE `album_upload_batches` SET `origin_id` = `selection_id` WHERE `origin_id` = ''")
    }
}
