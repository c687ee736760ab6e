package me.quanebex.colorprism2.creation.core.candidate

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class SceneCandidateDatabase_Impl : SceneCandidateDatabase() {
  private val _sceneCandidateSnapshotDao: Lazy<SceneCandidateSnapshotDao> = lazy {
    SceneCandidateSnapshotDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "303e1a8fe6aa0ceecebbae293e0e24c0", "d594a66c57b313fe68d5fba5f3bf99dc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scene_candidate_snapshots` (`project_id` TEXT NOT NULL, `scene_id` TEXT NOT NULL, `kind` TEXT NOT NULL, `snapshot_json` TEXT NOT NULL, PRIMARY KEY(`project_id`, `scene_id`, `kind`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '303e1a8fe6aa0ceecebbae293e0e24c0')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `scene_candidate_snapshots`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsSceneCandidateSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSceneCandidateSnapshots.put("project_id", TableInfo.Column("project_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneCandidateSnapshots.put("scene_id", TableInfo.Column("scene_id", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneCandidateSnapshots.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSceneCandidateSnapshots.put("snapshot_json", TableInfo.Column("snapshot_json",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSceneCandidateSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSceneCandidateSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSceneCandidateSnapshots: TableInfo = TableInfo("scene_candidate_snapshots",
            _columnsSceneCandidateSnapshots, _foreignKeysSceneCandidateSnapshots,
            _indicesSceneCandidateSnapshots)
        val _existingSceneCandidateSnapshots: TableInfo =
            read(connection, "scene_candidate_snapshots")
        if (!_infoSceneCandidateSnapshots.equals(_existingSceneCandidateSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scene_candidate_snapshots(me.quanebex.colorprism2.creation.core.candidate.SceneCandidateSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoSceneCandidateSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingSceneCandidateSnapshots)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "scene_candidate_snapshots")
  }

  public override fun clearAllTables() {
    super.performClear(false, "scene_candidate_snapshots")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SceneCandidateSnapshotDao::class,
        SceneCandidateSnapshotDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): SceneCandidateSnapshotDao = _sceneCandidateSnapshotDao.value
}
