package me.quanebex.colorprism2.creation.core.candidate

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class SceneCandidateSnapshotDao_Impl(
  __db: RoomDatabase,
) : SceneCandidateSnapshotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSceneCandidateSnapshotEntity:
      EntityInsertAdapter<SceneCandidateSnapshotEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSceneCandidateSnapshotEntity = object :
        EntityInsertAdapter<SceneCandidateSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scene_candidate_snapshots` (`project_id`,`scene_id`,`kind`,`snapshot_json`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: SceneCandidateSnapshotEntity) {
        statement.bindText(1, entity.projectId)
        statement.bindText(2, entity.sceneId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.snapshotJson)
      }
    }
  }

  public override suspend fun save(entity: SceneCandidateSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSceneCandidateSnapshotEntity.insert(_connection, entity)
  }

  public override suspend fun load(
    projectId: String,
    sceneId: String,
    kind: String,
  ): SceneCandidateSnapshotEntity? {
    val _sql: String = "SELECT * FROM scene_candidate_snapshots WHERE project_id=? AND scene_id=? AND kind=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sceneId)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfSceneId: Int = getColumnIndexOrThrow(_stmt, "scene_id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSnapshotJson: Int = getColumnIndexOrThrow(_stmt, "snapshot_json")
        val _result: SceneCandidateSnapshotEntity?
        if (_stmt.step()) {
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSceneId: String
          _tmpSceneId = _stmt.getText(_columnIndexOfSceneId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSnapshotJson: String
          _tmpSnapshotJson = _stmt.getText(_columnIndexOfSnapshotJson)
          _result = SceneCandidateSnapshotEntity(_tmpProjectId,_tmpSceneId,_tmpKind,_tmpSnapshotJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(
    projectId: String,
    sceneId: String,
    kind: String,
  ): Unit {
    val _sql: String = "DELETE FROM scene_candidate_snapshots WHERE project_id=? AND scene_id=? AND kind=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sceneId)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
