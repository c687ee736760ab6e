/*
 * Suspending save, load and delete of single snapshot rows, each addressed by the full project,
 * scene and kind key.
 */
package me.quanebex.colorprism2.creation.core.candidate

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface SceneCandidateSnapshotDao {
  /**
   * REPLACE makes saving an existing key overwrite its row instead of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun save(entity: SceneCandidateSnapshotEntity)

  /**
   * Returns null when no row has this key.
   */
  @Query(
    "SELECT * FROM scene_candidate_snapshots " +
      "WHERE project_id=:projectId AND scene_id=:sceneId AND kind=:kind LIMIT 1",
  )
  public suspend fun load(
    projectId: String,
    sceneId: String,
    kind: String,
  ): SceneCandidateSnapshotEntity?

  @Query(
    "DELETE FROM scene_candidate_snapshots " +
      "WHERE project_id=:projectId AND scene_id=:sceneId AND kind=:kind",
  )
  /**
   * Deleting a key with no row changes nothing and raises no error.
   */
  public suspend fun delete(
    projectId: String,
    sceneId: String,
    kind: String,
  )
}
