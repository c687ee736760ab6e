/*
 * Declares the Room database for imported local assets and analysis records, hands out their DAOs,
 * and caches one instance per application context. Migrations 1→2 through 4→5 are registered on
 * the builder, so a file at any earlier version is upgraded step by step to version 5 with its
 * rows kept. Each migration only adds columns or a table.
 */
package me.quanebex.colorprism2.photo.core.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 5 is where the registered migrations end. Raising it without adding a matching Migration
 * in create makes Room fail to open an older file.
 */
@Database(
    entities = [
        LocalAssetEntity::class,
        AnalysisRecordEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class PhotoDatabase : RoomDatabase() {
    abstract fun localAssetDao(): LocalAssetDao

    abstract fun analysisRecordDao(): AnalysisRecordDao

    companion object {
        private const val DATABASE_NAME = "colorprism-photo.db"

        /** The library and the analysis factories share one instance per application context. */
        private var opened: Pair<Context, PhotoDatabase>? = null

        /**
         * Under the companion's lock, this returns the cached instance when it was built for this
         * same application context, compared by identity. Otherwise it builds a new database on
         * the application context and replaces the cached pair. Keying on applicationContext keeps
         * a passed-in Activity out of the cache.
         */
        fun create(context: Context): PhotoDatabase = synchronized(this) {
            opened?.takeIf { it.first === context.applicationContext }?.second ?: Room
                .databaseBuilder(context.applicationContext, PhotoDatabase::class.java, DATABASE_NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build()
                .also { opened = context.applicationContext to it }
        }
    }
}

/**
 * Adds the analysis records table, and IF NOT EXISTS lets it run where the table already exists.
 * Rows are keyed by the pair kind and record_key, so one record_key may repeat across kinds.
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
        // The column is nullable with no default, so existing rows get NULL, matching the entity's
        // nullable mimeType.
        database.execSQL("ALTER TABLE `local_asset_imports` ADD COLUMN `mime_type` TEXT")
    }
}
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL needs a default to fill existing rows. The value matches the entity's
        // defaultValue, so Room's schema check agrees.
        database.execSQL(
            "ALTER TABLE `local_asset_imports` ADD COLUMN `motion_photo_state` TEXT NOT NULL DEFAULT 'NOT_MOTION_PHOTO'",
        )
    }
}
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Each column is nullable with no default, so version-3 rows get NULL in all nine. The
        // Boolean motionPhotoHasAudio is stored as INTEGER.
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
