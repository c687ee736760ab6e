package me.quanebex.colorprism2.photo.core.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The column definitions must match the photo_analysis_records statement run on fresh installs
 * exactly, or schema validation on open fails after upgrading.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `photo_analysis_records` " +
                "(`kind` TEXT NOT NULL, `record_key` TEXT NOT NULL, `payload` BLOB NOT NULL, " +
                "PRIMARY KEY(`kind`, `record_key`))",
        )
    }
}
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The column is nullable with no default, so rows imported before version 2 read back a
        // null mime_type.
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `mime_type` TEXT")
    }
}
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite refuses to add a NOT NULL column without a non-null default, so existing rows
        // receive 'NOT_MOTION_PHOTO'.
        database.execSQL(
            "ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_state` TEXT NOT NULL DEFAULT 'NOT_MOTION_PHOTO'",
        )
    }
}
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite's ADD COLUMN takes one column per statement. All nine columns are nullable, so
        // existing rows get NULL in each.
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_format` TEXT")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_dynamic_storage_key` TEXT")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_dynamic_sha256` TEXT")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_dynamic_size_bytes` INTEGER")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_dynamic_offset_bytes` INTEGER")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_dynamic_length_bytes` INTEGER")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_timestamp_us` INTEGER")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_orientation_degrees` INTEGER")
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_has_audio` INTEGER")
    }
}
