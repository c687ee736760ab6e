/*
 * Room database at schema version 1 whose only table holds scene candidate snapshots, reached
 * through dao().
 */
package me.quanebex.colorprism2.creation.core.candidate

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SceneCandidateSnapshotEntity::class], version = 1)
internal abstract class SceneCandidateDatabase : RoomDatabase() {
    abstract fun dao(): SceneCandidateSnapshotDao
}
