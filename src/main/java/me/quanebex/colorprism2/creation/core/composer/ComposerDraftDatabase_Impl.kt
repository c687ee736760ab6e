/*
 * Supplies the concrete database behind ComposerDraftDatabase: schema version 1 with the single
 * composer_drafts table. Room uses createOpenDelegate to create, drop, migrate and validate that
 * schema. It uses createInvalidationTracker to watch the table for changes. dao() returns one DAO
 * that is built on its first call and then shared. The type converter, auto-migration spec and
 * auto-migration lists returned here are all empty.
 */
package me.quanebex.colorprism2.creation.core.composer

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ComposerDraftDatabase_Impl : ComposerDraftDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so even concurrent first calls to dao() get the same
   * ComposerDraftDao_Impl.
   */
  private val _composerDraftDao: Lazy<ComposerDraftDao> = lazy {
    ComposerDraftDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 comes with two hashes. The first is the same identity hash that createAllTables
    // writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5de0f3acc600ff99598ba04822076411", "a70e2f559720349acb4d54ad14eac630") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The columns mirror ComposerDraftEntity: the non-null fields map to NOT NULL columns and
        // project_id is the primary key that save's INSERT OR REPLACE relies on.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `composer_drafts` (`project_id` TEXT NOT NULL, `text` TEXT NOT NULL, `reference_type` TEXT, `reference_target_id` TEXT, `scene_revision` INTEGER, `reference_raw_type` TEXT, PRIMARY KEY(`project_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // OR REPLACE keeps a single row at this fixed id, even if table creation runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5de0f3acc600ff99598ba04822076411')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the draft table is dropped here. room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `composer_drafts`")
      }

      // No extra setup runs after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts invalidation tracking on this connection, so observers learn of writes to
        // composer_drafts.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Drops any FTS sync triggers before migrations run.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Each Column gives name, type, notNull, primary key position, default value and origin.
        // project_id has position 1, and every other column has 0, meaning it is not part of the
        // key.
        val _columnsComposerDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsComposerDrafts.put("project_id", TableInfo.Column("project_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposerDrafts.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsComposerDrafts.put("reference_type", TableInfo.Column("reference_type", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposerDrafts.put("reference_target_id", TableInfo.Column("reference_target_id",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposerDrafts.put("scene_revision", TableInfo.Column("scene_revision", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComposerDrafts.put("reference_raw_type", TableInfo.Column("reference_raw_type",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysComposerDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComposerDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoComposerDrafts: TableInfo = TableInfo("composer_drafts", _columnsComposerDrafts,
            _foreignKeysComposerDrafts, _indicesComposerDrafts)
        // Reads the table's actual shape from the open database and compares columns, foreign keys
        // and indices with the expected shape.
        val _existingComposerDrafts: TableInfo = read(connection, "composer_drafts")
        // On any difference, such as scene_revision stored as TEXT, validation fails with a
        // message that prints both shapes.
        if (!_infoComposerDrafts.equals(_existingComposerDrafts)) {
          return ValidationResult(false,
              """
              |composer_drafts(me.quanebex.colorprism2.creation.core.composer.ComposerDraftEntity).
              | Expected:
              |${_infoComposerDrafts}
              | Found:
              |${_existingComposerDrafts}
              """.trimMargin())
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables or views, so composer_drafts is the only table tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "composer_drafts")
  }

  public override fun clearAllTables() {
    // Deletes every row of composer_drafts. The false flag says there are no foreign keys to
    // handle.
    super.performClear(false, "composer_drafts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to the converter list its implementation reports, which is empty.
    _typeConvertersMap.put(ComposerDraftDao::class, ComposerDraftDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so the set stays empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No auto-migrations are produced, so moving off version 1 needs migrations that are not
    // defined in this class.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared lazily built DAO.
   */
  public override fun dao(): ComposerDraftDao = _composerDraftDao.value
}
