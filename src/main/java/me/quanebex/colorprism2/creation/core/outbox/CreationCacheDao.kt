/*
 * Room DAO that caches creation projects and their workspaces, exposing both as Flows that re-emit
 * on table changes. Incoming workspaces pass through mergeWorkspace, which compares against the
 * stored row before writing. Project lists pass through replaceProjects, which upserts and then
 * prunes. Both run as single transactions, so each check-and-write sequence is applied as one
 * unit.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.creation.core.repository.CreationCacheCodec

@Dao
abstract class CreationCacheDao {
    /**
     * Returns null when no workspace is cached for the project, which mergeWorkspace treats as
     * "always write".
     */
    @Query("SELECT * FROM creation_workspaces WHERE project_id = :projectId")
    protected abstract suspend fun getWorkspace(projectId: String): CachedWorkspaceEntity?

    @Query("SELECT * FROM creation_projects ORDER BY server_updated_at DESC, id DESC")
    abstract fun observeProjects(): Flow<List<CachedProjectEntity>>

    @Query("SELECT * FROM creation_workspaces WHERE project_id = :projectId")
    abstract fun observeWorkspace(projectId: String): Flow<CachedWorkspaceEntity?>

    /**
     * Yields null when the project row is absent; the value is text, so its ordering here and in
     * observeProjects is by string comparison.
     */
    @Query("SELECT server_updated_at FROM creation_projects WHERE id = :projectId")
    abstract suspend fun projectSortValue(projectId: String): String?

    // Keeps the cached workspace when it is newer, or equally new and not a schema upgrade.
    @Transaction
    open suspend fun mergeWorkspace(
        workspace: CachedWorkspaceEntity,
        project: CachedProjectEntity,
    ): CachedWorkspaceEntity {
        val current = getWorkspace(workspace.projectId)
        // Example: stored revision 5 and incoming 4 keeps the stored row, as does 5 and 5 without
        // a schema upgrade; incoming 6 writes.
        if (
            current != null && (
                current.workspaceRevision > workspace.workspaceRevision ||
                    current.workspaceRevision == workspace.workspaceRevision &&
                    !CreationCacheCodec.isSchemaUpgrade(current.workspaceJson, workspace.workspaceJson)
            )
        ) {
            // Neither the workspace nor the project row is written here.
            return current
        }
        putWorkspace(workspace)
        putProject(project)
        return workspace
    }

    @Transaction
    open suspend fun replaceProjects(projects: List<CachedProjectEntity>) {
        // An empty list clears the table directly rather than binding an empty id list into NOT
        // IN.
        if (projects.isEmpty()) {
            removeAllProjects()
            return
        }
        // Upserting first means the following delete removes only ids absent from this list.
        putProjects(projects)
        removeProjectsMissingFrom(projects.map { it.id })
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putWorkspace(workspace: CachedWorkspaceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putProject(project: CachedProjectEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun putProjects(projects: List<CachedProjectEntity>)

    @Query("DELETE FROM creation_projects")
    protected abstract suspend fun removeAllProjects()

    @Query("DELETE FROM creation_projects WHERE id NOT IN (:projectIds)")
    protected abstract suspend fun removeProjectsMissingFrom(projectIds: List<String>)
}
