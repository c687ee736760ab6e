/*
 * Defines the SQLite schema for imported local photo assets and keyed analysis payloads, and gives
 * out the data access objects that read and write those tables. The open delegate creates the two
 * tables and their indexes on a fresh database, checks an existing database against the expected
 * shape on open, and starts the invalidation tracker. The tracker watches both tables, so
 * observers hear about writes made through either access object. The access objects are built
 * lazily on first request and then reused, and clearing the database empties both tables.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class PhotoDatabase_Impl : PhotoDatabase() {
  /**
   * Built on first access and then returned on every later call; the default lazy mode is
   * synchronized, so concurrent callers share one instance. It is handed this database so its
   * queries run against the same connection pool and tracker.
   */
  private val _localAssetDao: Lazy<LocalAssetDao> = lazy {
    LocalAssetDao_Impl(this)
  }

  private val _analysisRecordDao: Lazy<AnalysisRecordDao> = lazy {
    AnalysisRecordDao_Impl(this)
  }

  /**
   * The delegate is what the base class consults when opening the file: it creates tables when
   * none exist, runs hooks around migrations and validates the schema before the database is used.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version; the first hash is the same string written into the
    // master table, so a stored value that differs shows the schema has changed.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "fa34261bfbe3e1ab11c574830d7e512b", "183317a9dd19f1ee26a8bfa2a767a246") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only motion_photo_state has a column default, so inserts that omit it still satisfy NOT
        // NULL; the other motion-photo columns stay null for non-motion assets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_asset_imports` (`local_asset_id` TEXT NOT NULL, `selection_key` TEXT NOT NULL, `selection_order` INTEGER NOT NULL, `source_uri` TEXT NOT NULL, `display_name` TEXT NOT NULL, `media_kind` TEXT NOT NULL, `mime_type` TEXT, `import_state` TEXT NOT NULL, `storage_key` TEXT, `sha256` TEXT, `size_bytes` INTEGER, `motion_photo_state` TEXT NOT NULL DEFAULT 'NOT_MOTION_PHOTO', `motion_photo_format` TEXT, `motion_photo_dynamic_storage_key` TEXT, `motion_photo_dynamic_sha256` TEXT, `motion_photo_dynamic_size_bytes` INTEGER, `motion_photo_dynamic_offset_bytes` INTEGER, `motion_photo_dynamic_length_bytes` INTEGER, `motion_photo_timestamp_us` INTEGER, `motion_photo_orientation_degrees` INTEGER, `motion_photo_has_audio` INTEGER, PRIMARY KEY(`local_asset_id`))")
        // Within one selection_key each selection_order may appear once: inserting ('k', 0, uriA)
        // and then ('k', 0, uriB) fails on this index even though the URIs differ.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_asset_imports_selection_key_selection_order` ON `local_asset_imports` (`selection_key`, `selection_order`)")
        // Each source URI may appear once per selection_key: ('k', 0, uriA) followed by ('k', 1,
        // uriA) fails here, while the same URI under a different key is accepted.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_asset_imports_selection_key_source_uri` ON `local_asset_imports` (`selection_key`, `source_uri`)")
        // The composite key makes (kind, record_key) the identity of a record, so one record_key
        // can hold separate payloads for different kinds.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_analysis_records` (`kind` TEXT NOT NULL, `record_key` TEXT NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`kind`, `record_key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row always uses the same fixed id, so running table creation again replaces the
        // stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fa34261bfbe3e1ab11c574830d7e512b')")
      }

      // Drops only the app tables; the master table is left in place for the next creation pass to
      // overwrite.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_asset_imports`")
        connection.execSQL("DROP TABLE IF EXISTS `photo_analysis_records`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Must run on every open, because the tracker needs the live connection to set up its change
      // tracking before any observer query runs.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration steps so that triggers tied to full-text tables cannot fire
      // while tables are being altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected description of each table, reads the actual one from the connection
      // and compares them with equals; the first mismatch returns a failure listing both, and
      // later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsLocalAssetImports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the column's position in the primary key, 1 here and 0 for
        // columns outside the key; the third marks NOT NULL.
        _columnsLocalAssetImports.put("local_asset_id", TableInfo.Column("local_asset_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("selection_key", TableInfo.Column("selection_key", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("selection_order", TableInfo.Column("selection_order",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("source_uri", TableInfo.Column("source_uri", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("display_name", TableInfo.Column("display_name", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("media_kind", TableInfo.Column("media_kind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("mime_type", TableInfo.Column("mime_type", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("import_state", TableInfo.Column("import_state", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("storage_key", TableInfo.Column("storage_key", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("sha256", TableInfo.Column("sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("size_bytes", TableInfo.Column("size_bytes", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_state", TableInfo.Column("motion_photo_state",
            "TEXT", true, 0, "'NOT_MOTION_PHOTO'", TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_format", TableInfo.Column("motion_photo_format",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_dynamic_storage_key",
            TableInfo.Column("motion_photo_dynamic_storage_key", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_dynamic_sha256",
            TableInfo.Column("motion_photo_dynamic_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_dynamic_size_bytes",
            TableInfo.Column("motion_photo_dynamic_size_bytes", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_dynamic_offset_bytes",
            TableInfo.Column("motion_photo_dynamic_offset_bytes", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_dynamic_length_bytes",
            TableInfo.Column("motion_photo_dynamic_length_bytes", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_timestamp_us",
            TableInfo.Column("motion_photo_timestamp_us", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_orientation_degrees",
            TableInfo.Column("motion_photo_orientation_degrees", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalAssetImports.put("motion_photo_has_audio",
            TableInfo.Column("motion_photo_has_audio", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalAssetImports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalAssetImports: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag and the column order have to match the CREATE INDEX statements above,
        // otherwise validation reports a mismatch on an otherwise correct database.
        _indicesLocalAssetImports.add(TableInfo.Index("index_local_asset_imports_selection_key_selection_order",
            true, listOf("selection_key", "selection_order"), listOf("ASC", "ASC")))
        _indicesLocalAssetImports.add(TableInfo.Index("index_local_asset_imports_selection_key_source_uri",
            true, listOf("selection_key", "source_uri"), listOf("ASC", "ASC")))
        val _infoLocalAssetImports: TableInfo = TableInfo("local_asset_imports",
            _columnsLocalAssetImports, _foreignKeysLocalAssetImports, _indicesLocalAssetImports)
        val _existingLocalAssetImports: TableInfo = TableInfo.read(connection,
            "local_asset_imports")
        if (!_infoLocalAssetImports.equals(_existingLocalAssetImports)) {
          return RoomOpenDelegate.ValidationResult(false,
              "local_asset_imports(me.quanebex.colorprism2.photo.core.db.LocalAssetEntity).\n Expected:\n" +
              _infoLocalAssetImports + "\n Found:\n" + _existingLocalAssetImports)
        }
        val _columnsPhotoAnalysisRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotoAnalysisRecords.put("kind", TableInfo.Column("kind", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoAnalysisRecords.put("record_key", TableInfo.Column("record_key", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoAnalysisRecords.put("payload", TableInfo.Column("payload", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotoAnalysisRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotoAnalysisRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotoAnalysisRecords: TableInfo = TableInfo("photo_analysis_records",
            _columnsPhotoAnalysisRecords, _foreignKeysPhotoAnalysisRecords,
            _indicesPhotoAnalysisRecords)
        val _existingPhotoAnalysisRecords: TableInfo = TableInfo.read(connection,
            "photo_analysis_records")
        if (!_infoPhotoAnalysisRecords.equals(_existingPhotoAnalysisRecords)) {
          return RoomOpenDelegate.ValidationResult(false,
              "photo_analysis_records(me.quanebex.colorprism2.photo.core.db.AnalysisRecordEntity).\n Expected:\n" +
              _infoPhotoAnalysisRecords + "\n Found:\n" + _existingPhotoAnalysisRecords)
        }
        // Reached only when both tables match their expected descriptions exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow table and view maps are left empty, so only the two base tables are tracked, by
   * their plain names.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_asset_imports",
        "photo_analysis_records")
  }

  /**
   * The false argument says no foreign keys need handling during the clear, which agrees with the
   * empty foreign key sets checked in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "local_asset_imports", "photo_analysis_records")
  }

  /**
   * Maps each access object interface to the converter classes its implementation reports, so the
   * base class can check that every required converter was supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalAssetDao::class, LocalAssetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnalysisRecordDao::class, AnalysisRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec instances have to be registered when the
   * database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Supplies no automatic migrations; any version change must be handled by migrations passed
       * in when the database is built.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> = ArrayList()

  /**
   * Every call returns the same lazily built instance.
   */
  public override fun localAssetDao(): LocalAssetDao = _localAssetDao.value

  public override fun analysisRecordDao(): AnalysisRecordDao = _analysisRecordDao.value
}
