/*
 * Caches creation projects and their workspaces in two SQLite tables through Room. Writes go
 * through two insert adapters whose INSERT OR REPLACE statements overwrite any row that clashes on
 * a key. replaceProjects and mergeWorkspace wrap the superclass logic in one transaction, so the
 * protected put, get and remove calls they make commit together. The observe methods return Flows
 * that re-run their query when their table changes, while the suspend reads run once. Every
 * prepared statement is closed in a finally block, even when mapping a row throws.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The suppression only silences warnings about casts and underscore-prefixed local names and does
 * not change behaviour.
 */
@Suppress("unchecked_cast", "LocalVariableName")
class CreationCacheDao_Impl(
  private val __db: RoomDatabase,
) : CreationCacheDao() {
  /**
   * Builds and binds the workspace upsert; the five bind indices must follow the column order in
   * its SQL.
   */
  private val __insertAdapterOfCachedWorkspaceEntity: EntityInsertAdapter<CachedWorkspaceEntity> =
      object : EntityInsertAdapter<CachedWorkspaceEntity>() {
    // With OR REPLACE, a conflicting row is deleted and the new one inserted, so a second put for
    // the same key overwrites the first instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `creation_workspaces` (`project_id`,`workspace_revision`,`sync_token`,`workspace_json`,`last_synced_at_epoch_ms`) VALUES (?,?,?,?,?)"

    // Bind positions are 1-based, so index 1 is project_id and index 5 is last_synced_at_epoch_ms.
    protected override fun bind(statement: SQLiteStatement, entity: CachedWorkspaceEntity) {
      statement.bindText(1, entity.projectId)
      statement.bindLong(2, entity.workspaceRevision)
      statement.bindText(3, entity.syncToken)
      statement.bindText(4, entity.workspaceJson)
      statement.bindLong(5, entity.lastSyncedAtEpochMs)
    }
  }

  /**
   * Builds and binds the project upsert, with eight placeholders matching its eight columns.
   */
  private val __insertAdapterOfCachedProjectEntity: EntityInsertAdapter<CachedProjectEntity> =
      object : EntityInsertAdapter<CachedProjectEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `creation_projects` (`id`,`title`,`current_revision`,`selected_version_id`,`deletion_status`,`origin`,`origin_id`,`server_updated_at`) VALUES (?,?,?,?,?,?,?,?)"

    // selected_version_id, origin and origin_id are nullable and get SQL NULL; the other five
    // fields are always bound as text or long.
    protected override fun bind(statement: SQLiteStatement, entity: CachedProjectEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.currentRevision)
      // Copying into a local lets the null check smart-cast the value for bindText.
      val _tmpSelectedVersionId: String? = entity.selectedVersionId
      if (_tmpSelectedVersionId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpSelectedVersionId)
      }
      statement.bindText(5, entity.deletionStatus)
      val _tmpOrigin: String? = entity.origin
      if (_tmpOrigin == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpOrigin)
      }
      val _tmpOriginId: String? = entity.originId
      if (_tmpOriginId == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpOriginId)
      }
      statement.bindText(8, entity.serverUpdatedAt)
    }
  }

  /**
   * The flags mean not read-only and run in a transaction, so each single put commits on its own.
   */
  protected override suspend fun putWorkspace(entity: CachedWorkspaceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedWorkspaceEntity.insert(_connection, entity)
  }

  protected override suspend fun putProject(entity: CachedProjectEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedProjectEntity.insert(_connection, entity)
  }

  /**
   * Every entity is bound to the same prepared statement inside one transaction, so an exception
   * part way through rolls back the whole batch.
   */
  protected override suspend fun putProjects(entities: List<CachedProjectEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedProjectEntity.insert(_connection, entities)
  }

  /**
   * Whatever the superclass does, such as deleting and upserting, becomes a single atomic change,
   * so observers never see a half-replaced list.
   */
  public override suspend fun replaceProjects(entities: List<CachedProjectEntity>): Unit = performInTransactionSuspending(__db) {
    super@CreationCacheDao_Impl.replaceProjects(entities)
  }

  /**
   * The superclass merge runs inside one transaction, and its returned entity is handed back
   * unchanged.
   */
  public override suspend fun mergeWorkspace(workspace: CachedWorkspaceEntity, project: CachedProjectEntity): CachedWorkspaceEntity = performInTransactionSuspending(__db) {
    super@CreationCacheDao_Impl.mergeWorkspace(workspace, project)
  }

  /**
   * server_updated_at is read and bound as text, so it sorts by string comparison: "9" comes
   * before "10" in descending order. Ties fall back to id in descending order.
   */
  public override fun observeProjects(): Flow<List<CachedProjectEntity>> {
    val _sql: String = "SELECT * FROM creation_projects ORDER BY server_updated_at DESC, id DESC"
    // The flow re-runs the whole query and emits a fresh list whenever creation_projects changes.
    return createFlow(__db, false, arrayOf("creation_projects")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once per run, before the loop; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCurrentRevision: Int = getColumnIndexOrThrow(_stmt, "current_revision")
        val _columnIndexOfSelectedVersionId: Int = getColumnIndexOrThrow(_stmt, "selected_version_id")
        val _columnIndexOfDeletionStatus: Int = getColumnIndexOrThrow(_stmt, "deletion_status")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "origin_id")
        val _columnIndexOfServerUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "server_updated_at")
        val _result: MutableList<CachedProjectEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: CachedProjectEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCurrentRevision: Long
          _tmpCurrentRevision = _stmt.getLong(_columnIndexOfCurrentRevision)
          val _tmpSelectedVersionId: String?
          if (_stmt.isNull(_columnIndexOfSelectedVersionId)) {
            _tmpSelectedVersionId = null
          } else {
            _tmpSelectedVersionId = _stmt.getText(_columnIndexOfSelectedVersionId)
          }
          val _tmpDeletionStatus: String
          _tmpDeletionStatus = _stmt.getText(_columnIndexOfDeletionStatus)
          val _tmpOrigin: String?
          if (_stmt.isNull(_columnIndexOfOrigin)) {
            _tmpOrigin = null
          } else {
            _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          }
          val _tmpOriginId: String?
          if (_stmt.isNull(_columnIndexOfOriginId)) {
            _tmpOriginId = null
          } else {
            _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
          }
          val _tmpServerUpdatedAt: String
          _tmpServerUpdatedAt = _stmt.getText(_columnIndexOfServerUpdatedAt)
          // The arguments are positional and must stay in the constructor's parameter order.
          _item = CachedProjectEntity(_tmpId,_tmpTitle,_tmpCurrentRevision,_tmpSelectedVersionId,_tmpDeletionStatus,_tmpOrigin,_tmpOriginId,_tmpServerUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored sort key of one project, or null when no row has that id.
   */
  public override suspend fun projectSortValue(projectId: String): String? {
    val _sql: String = "SELECT server_updated_at FROM creation_projects WHERE id = ?"
    // This runs as a one-shot read-only query without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the project's workspace, or null while no row exists. Any write to creation_workspaces
   * re-runs the query, even a write for another project, so the same value may be emitted again.
   */
  public override fun observeWorkspace(projectId: String): Flow<CachedWorkspaceEntity?> {
    val _sql: String = "SELECT * FROM creation_workspaces WHERE project_id = ?"
    return createFlow(__db, false, arrayOf("creation_workspaces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfWorkspaceRevision: Int = getColumnIndexOrThrow(_stmt, "workspace_revision")
        val _columnIndexOfSyncToken: Int = getColumnIndexOrThrow(_stmt, "sync_token")
        val _columnIndexOfWorkspaceJson: Int = getColumnIndexOrThrow(_stmt, "workspace_json")
        val _columnIndexOfLastSyncedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_synced_at_epoch_ms")
        val _result: CachedWorkspaceEntity?
        if (_stmt.step()) {
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpWorkspaceRevision: Long
          _tmpWorkspaceRevision = _stmt.getLong(_columnIndexOfWorkspaceRevision)
          val _tmpSyncToken: String
          _tmpSyncToken = _stmt.getText(_columnIndexOfSyncToken)
          val _tmpWorkspaceJson: String
          _tmpWorkspaceJson = _stmt.getText(_columnIndexOfWorkspaceJson)
          val _tmpLastSyncedAtEpochMs: Long
          _tmpLastSyncedAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncedAtEpochMs)
          _result = CachedWorkspaceEntity(_tmpProjectId,_tmpWorkspaceRevision,_tmpSyncToken,_tmpWorkspaceJson,_tmpLastSyncedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot counterpart of observeWorkspace with the same mapping, used by the
   * superclass logic rather than by callers.
   */
  protected override suspend fun getWorkspace(projectId: String): CachedWorkspaceEntity? {
    val _sql: String = "SELECT * FROM creation_workspaces WHERE project_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfWorkspaceRevision: Int = getColumnIndexOrThrow(_stmt, "workspace_revision")
        val _columnIndexOfSyncToken: Int = getColumnIndexOrThrow(_stmt, "sync_token")
        val _columnIndexOfWorkspaceJson: Int = getColumnIndexOrThrow(_stmt, "workspace_json")
        val _columnIndexOfLastSyncedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "last_synced_at_epoch_ms")
        val _result: CachedWorkspaceEntity?
        if (_stmt.step()) {
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpWorkspaceRevision: Long
          _tmpWorkspaceRevision = _stmt.getLong(_columnIndexOfWorkspaceRevision)
          val _tmpSyncToken: String
          _tmpSyncToken = _stmt.getText(_columnIndexOfSyncToken)
          val _tmpWorkspaceJson: String
          _tmpWorkspaceJson = _stmt.getText(_columnIndexOfWorkspaceJson)
          val _tmpLastSyncedAtEpochMs: Long
          _tmpLastSyncedAtEpochMs = _stmt.getLong(_columnIndexOfLastSyncedAtEpochMs)
          _result = CachedWorkspaceEntity(_tmpProjectId,_tmpWorkspaceRevision,_tmpSyncToken,_tmpWorkspaceJson,_tmpLastSyncedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the SQL at call time with one placeholder per id; for example, three ids produce "NOT
   * IN (?,?,?)". Every project whose id is not listed is deleted.
   */
  protected override suspend fun removeProjectsMissingFrom(projectIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM creation_projects WHERE id NOT IN (")
    val _inputSize: Int = projectIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Ids are bound in list order from index 1, one for each placeholder added above.
        var _argIndex: Int = 1
        for (_item: String in projectIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, which produces no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every project row inside a write transaction; this statement leaves
   * creation_workspaces untouched.
   */
  protected override suspend fun removeAllProjects(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM creation_projects"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are registered, since every column maps to text or long directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
