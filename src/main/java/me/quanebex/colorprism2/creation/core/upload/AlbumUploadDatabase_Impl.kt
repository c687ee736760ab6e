/*
 * Implements AlbumUploadDatabase for Room. On a fresh file it creates the two tables and their
 * indexes, and on every open it turns on foreign keys and change tracking. It also checks on open
 * that the live schema matches the expected columns, keys and indexes. The DAO is built lazily and
 * shared. The invalidation tracker watches both tables so that Flow queries run again after
 * writes. No auto-migrations are declared, so this class supplies no upgrade steps of its own.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-wrapping")
class AlbumUploadDatabase_Impl : AlbumUploadDatabase() {
  /**
   * One DAO instance per database, created on the first dao() call and reused afterwards; the
   * default mode of lazy makes this creation thread-safe.
   */
  private val _albumUploadDao: Lazy<AlbumUploadDao> = lazy {
    AlbumUploadDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the @Database version. The first hash is the identity hash that is
    // written to room_master_table, and Room compares the two on open to detect a schema that
    // changed without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "ec562c5d842210da2c043dee145a1491", "4a5d21590c126c0e56775a0e15650ddd") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The defaults for origin and origin_id here equal the ones the 1-to-2 migration adds, so
        // fresh and migrated files end with the same schema and both pass onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_upload_batches` (`id` TEXT NOT NULL, `selection_id` TEXT NOT NULL, `origin` TEXT NOT NULL DEFAULT 'album_selection', `origin_id` TEXT NOT NULL DEFAULT '', `policy_version` TEXT NOT NULL, `purposes_json` TEXT NOT NULL, `status` TEXT NOT NULL, `session_id` TEXT, `session_version` INTEGER, `session_selection_attached` INTEGER NOT NULL, `consent_grant_id` TEXT, `failure_code` TEXT, `created_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // This composite index serves the lookups that filter by selection_id and order by
        // created_at_epoch_ms to find the latest batch.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_upload_batches_selection_id_created_at_epoch_ms` ON `album_upload_batches` (`selection_id`, `created_at_epoch_ms`)")
        // Assets are keyed by batch_id plus local_asset_id, so one local asset appears at most
        // once per batch. ON DELETE CASCADE removes a batch's assets when its row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `album_upload_assets` (`batch_id` TEXT NOT NULL, `local_asset_id` TEXT NOT NULL, `selection_order` INTEGER NOT NULL, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `sha256` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `upload_session_id` TEXT, `current_generation_id` TEXT, `object_version` TEXT, `server_asset_id` TEXT, `ingest_job_id` TEXT, `failure_code` TEXT, PRIMARY KEY(`batch_id`, `local_asset_id`), FOREIGN KEY(`batch_id`) REFERENCES `album_upload_batches`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The index on batch_id speeds up both the relation load and the per-batch asset delete.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_album_upload_assets_batch_id` ON `album_upload_assets` (`batch_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Stores the identity hash under the fixed row id 42 so that the next open can compare it
        // with the delegate's hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ec562c5d842210da2c043dee145a1491')")
      }

      // Drops both tables; Room calls this when it recreates the database instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `album_upload_batches`")
        connection.execSQL("DROP TABLE IF EXISTS `album_upload_assets`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite keeps foreign key enforcement off per connection, so it is enabled on every open.
        // Without it, the asset cascade and the batch_id reference check would not apply.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so that Flow queries such as observeLatest
        // emit after writes to the tracked tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration runs; neither table here is an
        // FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. Each Column takes a name, a type, a not-null flag, a primary key
      // position (0 when the column is not part of the key) and the default SQL text.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAlbumUploadBatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks id as the only key column of the batch table.
        _columnsAlbumUploadBatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("selection_id", TableInfo.Column("selection_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are part of the comparison, so the migration's DEFAULT clauses must yield
        // 'album_selection' and '' exactly as listed here.
        _columnsAlbumUploadBatches.put("origin", TableInfo.Column("origin", "TEXT", true, 0, "'album_selection'", TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("origin_id", TableInfo.Column("origin_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("policy_version", TableInfo.Column("policy_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("purposes_json", TableInfo.Column("purposes_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("session_id", TableInfo.Column("session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("session_version", TableInfo.Column("session_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("session_selection_attached", TableInfo.Column("session_selection_attached", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("consent_grant_id", TableInfo.Column("consent_grant_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("failure_code", TableInfo.Column("failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadBatches.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The batch table references no other table, so its foreign key set stays empty.
        val _foreignKeysAlbumUploadBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumUploadBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumUploadBatches.add(TableInfo.Index("index_album_upload_batches_selection_id_created_at_epoch_ms", false, listOf("selection_id", "created_at_epoch_ms"), listOf("ASC", "ASC")))
        val _infoAlbumUploadBatches: TableInfo = TableInfo("album_upload_batches", _columnsAlbumUploadBatches, _foreignKeysAlbumUploadBatches, _indicesAlbumUploadBatches)
        val _existingAlbumUploadBatches: TableInfo = TableInfo.read(connection, "album_upload_batches")
        // Validation stops at the first table that does not match and reports the expected and
        // found schemas; when the batch table fails, the asset table is not checked.
        if (!_infoAlbumUploadBatches.equals(_existingAlbumUploadBatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |album_upload_batches(me.quanebex.colorprism2.creation.core.upload.AlbumUploadBatchEntity).
              | Expected:
              |""".trimMargin() + _infoAlbumUploadBatches + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumUploadBatches)
        }
        val _columnsAlbumUploadAssets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 give the key order batch_id then local_asset_id, matching PRIMARY
        // KEY(batch_id, local_asset_id).
        _columnsAlbumUploadAssets.put("batch_id", TableInfo.Column("batch_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("local_asset_id", TableInfo.Column("local_asset_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("selection_order", TableInfo.Column("selection_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("size_bytes", TableInfo.Column("size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("upload_session_id", TableInfo.Column("upload_session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("current_generation_id", TableInfo.Column("current_generation_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("object_version", TableInfo.Column("object_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("server_asset_id", TableInfo.Column("server_asset_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("ingest_job_id", TableInfo.Column("ingest_job_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumUploadAssets.put("failure_code", TableInfo.Column("failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumUploadAssets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns, matching the CASCADE and NO ACTION clauses in
        // the create statement.
        _foreignKeysAlbumUploadAssets.add(TableInfo.ForeignKey("album_upload_batches", "CASCADE", "NO ACTION", listOf("batch_id"), listOf("id")))
        val _indicesAlbumUploadAssets: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAlbumUploadAssets.add(TableInfo.Index("index_album_upload_assets_batch_id", false, listOf("batch_id"), listOf("ASC")))
        val _infoAlbumUploadAssets: TableInfo = TableInfo("album_upload_assets", _columnsAlbumUploadAssets, _foreignKeysAlbumUploadAssets, _indicesAlbumUploadAssets)
        val _existingAlbumUploadAssets: TableInfo = TableInfo.read(connection, "album_upload_assets")
        if (!_infoAlbumUploadAssets.equals(_existingAlbumUploadAssets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |album_upload_assets(me.quanebex.colorprism2.creation.core.upload.AlbumUploadAssetEntity).
              | Expected:
              |""".trimMargin() + _infoAlbumUploadAssets + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumUploadAssets)
        }
        // Both tables matched, so the open goes ahead.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both tables are observed; there are no shadow or view tables, so both maps stay empty.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "album_upload_batches", "album_upload_assets")
  }

  public override fun clearAllTables() {
    // Deletes all rows from both tables; the true flag tells Room that the schema has foreign
    // keys.
    super.performClear(true, "album_upload_batches", "album_upload_assets")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the type converters the DAO requires, keyed by the DAO class.
    _typeConvertersMap.put(AlbumUploadDao::class, AlbumUploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so any version step has to come from a Migration object such as
   * ALBUM_UPLOAD_MIGRATION_1_2.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call.
   */
  public override fun dao(): AlbumUploadDao = _albumUploadDao.value
}
