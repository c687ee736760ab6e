/*
 * Defines the Room database that holds three tables: a command outbox with retry and lease
 * columns, cached project rows, and one cached workspace snapshot per project. When Room opens the
 * file, the delegate from createOpenDelegate either creates the tables and records the identity
 * hash, or checks the existing schema against the expected layout. The two DAOs are built lazily,
 * each receiving this database, and are reused for the life of the instance. The create, drop,
 * validation, invalidation-tracker and clear code each list the same three tables, so adding or
 * renaming a table means updating every one of them together.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "ANNOTATION_IN_METADATA", "DEPRECATION", "ComplexRedundantLet", "RedundantVisibilityModifier", "PrivatePropertyName", "RemoveEmptyClassBody", "MemberVisibilityCanBePrivate", "LocalVariableName", "PropertyName")
class CreationOutboxDatabase_Impl : CreationOutboxDatabase() {
    /**
     * Built on the first outboxDao() call and cached after that; kotlin.lazy defaults to
     * synchronized mode, so concurrent first calls still share one DAO instance.
     */
    private val _creationOutboxDao: kotlin.Lazy<CreationOutboxDao> = kotlin.lazy { CreationOutboxDao_Impl(this) }

    /**
     * Same lazy, single-instance rule as the outbox DAO, used by cacheDao().
     */
    private val _creationCacheDao: kotlin.Lazy<CreationCacheDao> = kotlin.lazy { CreationCacheDao_Impl(this) }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version, and the first hash is the same one written
        // into room_master_table below. Room compares the stored hash with these on open, so
        // changing any table definition here without raising the version and providing a migration
        // makes opening an existing database fail.
        val _openDelegate = object : RoomOpenDelegate(4, "34168d1076f935902df977c7b35c5fb5", "9aea436283608bcc51b972e760c088dd") {
            override fun createAllTables(connection: SQLiteConnection) {
                // Only id, the request fields, the key, status, attempt_count and the two
                // timestamps are NOT NULL; the scheduling, lease, failure and response columns may
                // be null.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `creation_outbox` (`id` TEXT NOT NULL, `method` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `json_body` TEXT NOT NULL, `idempotency_key` TEXT NOT NULL, `client_operation_id` TEXT, `status` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `next_attempt_at_epoch_ms` INTEGER, `lease_owner` TEXT, `lease_expires_at_epoch_ms` INTEGER, `last_failure_code` TEXT, `response_status` INTEGER, `response_json` TEXT, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // A second row with an equal idempotency_key violates this unique index, so what
                // happens then depends on the conflict strategy used by the DAO's insert.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_creation_outbox_idempotency_key` ON `creation_outbox` (`idempotency_key`)")
                // SQLite treats NULLs as distinct in a unique index, so any number of rows may
                // have no client_operation_id, but non-null values must be unique.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_creation_outbox_client_operation_id` ON `creation_outbox` (`client_operation_id`)")
                // Status is the leading column, so this index serves lookups that filter on status
                // and then range or sort on next_attempt_at_epoch_ms, but not lookups on the time
                // alone.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_creation_outbox_status_next_attempt_at_epoch_ms` ON `creation_outbox` (`status`, `next_attempt_at_epoch_ms`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `creation_projects` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `current_revision` INTEGER NOT NULL, `selected_version_id` TEXT, `deletion_status` TEXT NOT NULL, `origin` TEXT, `origin_id` TEXT, `server_updated_at` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // Keyed by project_id, so each project has at most one cached workspace; there is
                // no foreign key to creation_projects, so a workspace row can exist without a
                // matching project.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `creation_workspaces` (`project_id` TEXT NOT NULL, `workspace_revision` INTEGER NOT NULL, `sync_token` TEXT NOT NULL, `workspace_json` TEXT NOT NULL, `last_synced_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`project_id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single row for this id even if table creation runs
                // again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '34168d1076f935902df977c7b35c5fb5')")
            }

            // Drops only the three entity tables; room_master_table is left in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `creation_outbox`")
                connection.execSQL("DROP TABLE IF EXISTS `creation_projects`")
                connection.execSQL("DROP TABLE IF EXISTS `creation_workspaces`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Registers the tracker on this connection so that writes to the three tables
                // reach observers.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected layout for each table in turn and compares it with what
            // TableInfo.read finds in the file. The first mismatch ends the check with a message
            // showing both sides. For example, if an older creation_outbox lacked lease_owner, the
            // read map would have fifteen columns, equals would fail, and the message would name
            // OutboxCommandEntity.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsCreationOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The Column arguments are name, affinity, notNull, primary-key position (1 for
                // the single key column, 0 otherwise) and default value (none here), so a
                // nullability or key change counts as a mismatch.
                _columnsCreationOutbox.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("method", TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("relative_path", TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("json_body", TableInfo.Column("json_body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("idempotency_key", TableInfo.Column("idempotency_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("client_operation_id", TableInfo.Column("client_operation_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("next_attempt_at_epoch_ms", TableInfo.Column("next_attempt_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("lease_owner", TableInfo.Column("lease_owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("lease_expires_at_epoch_ms", TableInfo.Column("lease_expires_at_epoch_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("last_failure_code", TableInfo.Column("last_failure_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("response_status", TableInfo.Column("response_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("response_json", TableInfo.Column("response_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationOutbox.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Empty because no table declares foreign keys; an existing foreign key in the
                // file would therefore fail validation.
                val _foreignKeysCreationOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCreationOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
                // Index names, uniqueness, column order and ASC sort order must all match the
                // CREATE INDEX statements above.
                _indicesCreationOutbox.add(TableInfo.Index("index_creation_outbox_idempotency_key", true, listOf("idempotency_key"), listOf("ASC")))
                _indicesCreationOutbox.add(TableInfo.Index("index_creation_outbox_client_operation_id", true, listOf("client_operation_id"), listOf("ASC")))
                _indicesCreationOutbox.add(TableInfo.Index("index_creation_outbox_status_next_attempt_at_epoch_ms", false, listOf("status", "next_attempt_at_epoch_ms"), listOf("ASC", "ASC")))
                val _infoCreationOutbox: TableInfo = TableInfo("creation_outbox", _columnsCreationOutbox, _foreignKeysCreationOutbox, _indicesCreationOutbox)
                val _existingCreationOutbox: TableInfo = TableInfo.read(connection, "creation_outbox")
                // Returning here means creation_projects and creation_workspaces are not checked
                // once the outbox table differs.
                if (!_infoCreationOutbox.equals(_existingCreationOutbox)) {
                    return RoomOpenDelegate.ValidationResult(false, "creation_outbox(me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity).\n Expected:\n" + _infoCreationOutbox + "\n Found:\n" + _existingCreationOutbox)
                }
                val _columnsCreationProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCreationProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("current_revision", TableInfo.Column("current_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("selected_version_id", TableInfo.Column("selected_version_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("deletion_status", TableInfo.Column("deletion_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("origin", TableInfo.Column("origin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("origin_id", TableInfo.Column("origin_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationProjects.put("server_updated_at", TableInfo.Column("server_updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCreationProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCreationProjects: MutableSet<TableInfo.Index> = mutableSetOf()
                // No indices or foreign keys are expected for projects, matching its CREATE TABLE
                // with only a primary key.
                val _infoCreationProjects: TableInfo = TableInfo("creation_projects", _columnsCreationProjects, _foreignKeysCreationProjects, _indicesCreationProjects)
                val _existingCreationProjects: TableInfo = TableInfo.read(connection, "creation_projects")
                if (!_infoCreationProjects.equals(_existingCreationProjects)) {
                    return RoomOpenDelegate.ValidationResult(false, "creation_projects(me.quanebex.colorprism2.creation.core.outbox.CachedProjectEntity).\n Expected:\n" + _infoCreationProjects + "\n Found:\n" + _existingCreationProjects)
                }
                val _columnsCreationWorkspaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCreationWorkspaces.put("project_id", TableInfo.Column("project_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationWorkspaces.put("workspace_revision", TableInfo.Column("workspace_revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationWorkspaces.put("sync_token", TableInfo.Column("sync_token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationWorkspaces.put("workspace_json", TableInfo.Column("workspace_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCreationWorkspaces.put("last_synced_at_epoch_ms", TableInfo.Column("last_synced_at_epoch_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCreationWorkspaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCreationWorkspaces: MutableSet<TableInfo.Index> = mutableSetOf()
                // The workspace table is likewise expected to have no indices or foreign keys.
                val _infoCreationWorkspaces: TableInfo = TableInfo("creation_workspaces", _columnsCreationWorkspaces, _foreignKeysCreationWorkspaces, _indicesCreationWorkspaces)
                val _existingCreationWorkspaces: TableInfo = TableInfo.read(connection, "creation_workspaces")
                if (!_infoCreationWorkspaces.equals(_existingCreationWorkspaces)) {
                    return RoomOpenDelegate.ValidationResult(false, "creation_workspaces(me.quanebex.colorprism2.creation.core.outbox.CachedWorkspaceEntity).\n Expected:\n" + _infoCreationWorkspaces + "\n Found:\n" + _existingCreationWorkspaces)
                }
                // Reached only when all three tables match exactly.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // With no shadow tables or views, observers are notified only for direct changes to these
        // three named tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "creation_outbox", "creation_projects", "creation_workspaces")
    }

    public override fun clearAllTables() {
        // The false flag tells Room that there are no foreign keys to account for while clearing,
        // which is consistent with the empty foreign-key sets in validation.
        super.performClear(false, "creation_outbox", "creation_projects", "creation_workspaces")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs, so Room can check
     * that they were supplied when the database was built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(CreationOutboxDao::class, CreationOutboxDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CreationCacheDao::class, CreationCacheDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are declared.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * No automatic migrations are produced, so moving between schema versions cannot rely on this
     * method.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the one cached outbox DAO, creating it on first use.
     */
    public override fun outboxDao(): CreationOutboxDao = _creationOutboxDao.value

    /**
     * Returns the one cached cache DAO, creating it on first use.
     */
    public override fun cacheDao(): CreationCacheDao = _creationCacheDao.value
}
