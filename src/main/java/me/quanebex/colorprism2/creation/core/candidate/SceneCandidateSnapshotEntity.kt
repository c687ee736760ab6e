/*
 * One stored snapshot per project, scene and kind, with its content kept as text in snapshot_json.
 */
package me.quanebex.colorprism2.creation.core.candidate

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The three-column composite key allows one snapshot per kind for each scene, and it is the key
 * the DAO's replace, lookup and delete match on.
 */
@Entity(
    tableName = "scene_candidate_snapshots",
    primaryKeys = ["project_id", "scene_id", "kind"],
)
internal data class SceneCandidateSnapshotEntity(
    @ColumnInfo(name = "project_id") val projectId: String,
    @ColumnInfo(name = "scene_id") val sceneId: String,
    @ColumnInfo(name = "kind") val kind: String,
    @ColumnInfo(name = "snapshot_json") val snapshotJson: String,
)
