/*
 * Declares the Room database, at schema version 4, that holds outbox commands alongside cached
 * projects and workspaces, and exposes one DAO for each.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        OutboxCommandEntity::class,
        CachedProjectEntity::class,
        CachedWorkspaceEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class CreationOutboxDatabase : RoomDatabase() {
    abstract fun outboxDao(): CreationOutboxDao
    abstract fun cacheDao(): CreationCacheDao
}
