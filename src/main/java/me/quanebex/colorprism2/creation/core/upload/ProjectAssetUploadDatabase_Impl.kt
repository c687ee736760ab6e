/*
 * Defines, through Room, the on-device SQLite schema for asset upload batches and their items, and
 * hands out one DAO for it. When Room opens the database it uses the delegate from
 * createOpenDelegate. createAllTables builds the schema the first time. onOpen turns on foreign
 * keys and starts invalidation tracking on every open. onValidateSchema compares the live tables
 * with the expected shape, so a mismatch is reported instead of read. Items belong to a batch
 * through batch_id and are removed with it by ON DELETE CASCADE, which depends on onOpen having
 * enabled foreign keys.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class ProjectAssetUploadDatabase_Impl : ProjectAssetUploadDatabase() {
    /**
     * Built on first call to dao() and then reused, so every caller of this database instance
     * shares one DAO object.
     */
    private val _projectAssetUploadDao: Lazy<ProjectAssetUploadDao> = lazy { ProjectAssetUploadDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version, 1. The first string is also written into
        // room_master_table by createAllTables, and Room compares the stored value on later opens.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "ea8a1000e6e0b92dbd40c82d1005e237", "7f992bd06bc7c55cce533408aca96356") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // Nullable columns here (consent_grant_id, failure_code) are the only ones that
                // onValidateSchema marks as not-null false; every other column must match as NOT
                // NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `project_asset_upload_batches` (`id` TEXT NOT NULL, `client_operation_id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `selection_id` TEXT NOT NULL, `initial_revision` INTEGER NOT NULL, `current_revision` INTEGER NOT NULL, `policy_version` TEXT NOT NULL, `purposes_json` TEXT NOT NULL, `status` TEXT NOT NULL, `consent_grant_id` TEXT, `failure_code` TEXT, `created_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Unique, so a second batch insert with a client_operation_id that already exists
                // fails instead of creating a duplicate batch.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_project_asset_upload_batches_client_operation_id` ON `project_asset_upload_batches` (`client_operation_id`)")
                // Column order matters: lookups by project_id alone, or by project_id ordered or
                // ranged on created_at_epoch_ms, can use this index, but lookups by
                // created_at_epoch_ms alone cannot.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_asset_upload_batches_project_id_created_at_epoch_ms` ON `project_asset_upload_batches` (`project_id`, `created_at_epoch_ms`)")
                // The composite key lets one local asset appear in two different batches, but
                // rejects the same local_asset_id twice within one batch. Deleting a batch row
                // deletes its items, but only when foreign keys are on.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `project_asset_upload_items` (`batch_id` TEXT NOT NULL, `local_asset_id` TEXT NOT NULL, `selection_order` INTEGER NOT NULL, `display_name` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `sha256` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `status` TEXT NOT NULL, `upload_session_id` TEXT, `current_generation_id` TEXT, `object_version` TEXT, `server_asset_id` TEXT, `ingest_job_id` TEXT, `failure_code` TEXT, PRIMARY KEY(`batch_id`, `local_asset_id`), FOREIGN KEY(`batch_id`) REFERENCES `project_asset_upload_batches`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_project_asset_upload_items_batch_id` ON `project_asset_upload_items` (`batch_id`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single row for id 42, so rerunning creation overwrites
                // the stored hash instead of adding rows.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ea8a1000e6e0b92dbd40c82d1005e237')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                // Drops the batches table before the items table that references it.
                connection.execSQL("DROP TABLE IF EXISTS `project_asset_upload_batches`")
                connection.execSQL("DROP TABLE IF EXISTS `project_asset_upload_items`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration so that no full-text sync triggers are left attached
                // to tables the migration rewrites.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected columns, keys and indices for each table, reads the actual ones
            // from the connection, and returns at the first table that differs. Batches are
            // checked before items, so a broken batches table hides any item mismatch.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsProjectAssetUploadBatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The fourth argument is the column's position in the primary key, 1 here; 0 means
                // the column is not part of the key.
                _columnsProjectAssetUploadBatches.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("client_operation_id", TableInfo.Column("client_operation_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("project_id", TableInfo.Column("project_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("selection_id", TableInfo.Column("selection_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("initial_revision", TableInfo.Column("initial_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("current_revision", TableInfo.Column("current_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("policy_version", TableInfo.Column("policy_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("purposes_json", TableInfo.Column("purposes_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("consent_grant_id", TableInfo.Column("consent_grant_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("failure_code", TableInfo.Column("failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadBatches.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysProjectAssetUploadBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProjectAssetUploadBatches: MutableSet<TableInfo.Index> = mutableSetOf()
                // Room records index sort orders explicitly, so "ASC" must be listed once per
                // indexed column, here one, for the comparison to succeed.
                _indicesProjectAssetUploadBatches.add(TableInfo.Index("index_project_asset_upload_batches_client_operation_id", true, listOf("client_operation_id"), listOf("ASC")))
                _indicesProjectAssetUploadBatches.add(TableInfo.Index("index_project_asset_upload_batches_project_id_created_at_epoch_ms", false, listOf("project_id", "created_at_epoch_ms"), listOf("ASC", "ASC")))
                val _infoProjectAssetUploadBatches: TableInfo = TableInfo("project_asset_upload_batches", _columnsProjectAssetUploadBatches, _foreignKeysProjectAssetUploadBatches, _indicesProjectAssetUploadBatches)
                val _existingProjectAssetUploadBatches: TableInfo = read(connection, "project_asset_upload_batches")
                if (!_infoProjectAssetUploadBatches.equals(_existingProjectAssetUploadBatches)) {
                    return RoomOpenDelegate.ValidationResult(false, "project_asset_upload_batches(me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadBatchEntity).\n Expected:\n" + _infoProjectAssetUploadBatches + "\n" + " Found:\n" + _existingProjectAssetUploadBatches)
                }
                val _columnsProjectAssetUploadItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsProjectAssetUploadItems.put("batch_id", TableInfo.Column("batch_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                // Positions 1 and 2 record the key order as (batch_id, local_asset_id). Swapping
                // them would fail validation even with the same columns.
                _columnsProjectAssetUploadItems.put("local_asset_id", TableInfo.Column("local_asset_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("selection_order", TableInfo.Column("selection_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("display_name", TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("mime_type", TableInfo.Column("mime_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("size_bytes", TableInfo.Column("size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("upload_session_id", TableInfo.Column("upload_session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("current_generation_id", TableInfo.Column("current_generation_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("object_version", TableInfo.Column("object_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("server_asset_id", TableInfo.Column("server_asset_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("ingest_job_id", TableInfo.Column("ingest_job_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProjectAssetUploadItems.put("failure_code", TableInfo.Column("failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysProjectAssetUploadItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // Arguments are referenced table, on-delete action, on-update action, local
                // columns, then referenced columns, matching the CASCADE and NO ACTION clauses in
                // createAllTables.
                _foreignKeysProjectAssetUploadItems.add(TableInfo.ForeignKey("project_asset_upload_batches", "CASCADE", "NO ACTION", listOf("batch_id"), listOf("id")))
                val _indicesProjectAssetUploadItems: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesProjectAssetUploadItems.add(TableInfo.Index("index_project_asset_upload_items_batch_id", false, listOf("batch_id"), listOf("ASC")))
                val _infoProjectAssetUploadItems: TableInfo = TableInfo("project_asset_upload_items", _columnsProjectAssetUploadItems, _foreignKeysProjectAssetUploadItems, _indicesProjectAssetUploadItems)
                val _existingProjectAssetUploadItems: TableInfo = read(connection, "project_asset_upload_items")
                if (!_infoProjectAssetUploadItems.equals(_existingProjectAssetUploadItems)) {
                    return RoomOpenDelegate.ValidationResult(false, "project_asset_upload_items(me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadItemEntity).\n Expected:\n" + _infoProjectAssetUploadItems + "\n" + " Found:\n" + _existingProjectAssetUploadItems)
                }
                // Reached only when both tables match exactly.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: Map<String, Set<String>> = mutableMapOf()
        // No shadow tables or views are involved, so observers are notified only for writes to
        // these two named tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "project_asset_upload_batches", "project_asset_upload_items")
    }

    public override fun clearAllTables() {
        // The true flag tells Room the cleared tables have foreign keys, so it can clear items and
        // batches without the reference between them blocking the deletes.
        super.performClear(true, "project_asset_upload_batches", "project_asset_upload_items")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // The DAO lists its own required converters, and Room checks that matching converters are
        // supplied when the database is built.
        _typeConvertersMap.put(ProjectAssetUploadDao::class, ProjectAssetUploadDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        // No auto-migration specs are declared, so Room gets an empty set.
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        // An empty list means no automatic migrations are registered for this schema.
        return _autoMigrations
    }

    /**
     * Reads the lazy field, so the DAO is created on the first call only.
     */
    public override fun dao(): ProjectAssetUploadDao = _projectAssetUploadDao.value
}
