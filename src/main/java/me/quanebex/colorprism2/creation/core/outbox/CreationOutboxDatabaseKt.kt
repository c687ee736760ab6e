/*
 * Holds the Room migrations that carry an existing database from schema 1 to 4, one step at a
 * time. Room applies them in order when they are registered on the database builder.
 */
@file:JvmName("CreationOutboxDatabaseKt")

package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds the project and workspace cache tables. Their columns must match the entity definitions, or
 * Room's schema check fails when the database opens.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `creation_projects` (
                `id` TEXT NOT NULL,
                `title` TEXT NOT NULL,
                `current_revision` INTEGER NOT NULL,
                `selected_version_id` TEXT,
                `deletion_status` TEXT NOT NULL,
                `server_updated_at` TEXT NOT NULL,
                PRIMARY KEY(`id`)
            )
            """.trimIndent(),
        )
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `creation_workspaces` (
                `project_id` TEXT NOT NULL,
                `workspace_revision` INTEGER NOT NULL,
                `sync_token` TEXT NOT NULL,
                `workspace_json` TEXT NOT NULL,
                `last_synced_at_epoch_ms` INTEGER NOT NULL,
                PRIMARY KEY(`project_id`)
            )
            """.trimIndent(),
        )
    }
}
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The new columns are nullable with no default, so existing outbox rows read NULL for the
        // response.
        database.execSQL("ALTER TABLE `creation_outbox` ADD COLUMN `response_status` INTEGER")
        database.execSQL("ALTER TABLE `creation_outbox` ADD COLUMN `response_json` TEXT")
    }
}
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing cached projects get NULL origin values, because both columns are nullable.
        database.execSQL("ALTER TABLE `creation_projects` ADD COLUMN `origin` TEXT")
        database.execSQL("ALTER TABLE `creation_projects` ADD COLUMN `origin_id` TEXT")
    }
}
