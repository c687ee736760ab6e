/*
 * Defines the SQLite schema behind ExportOperationDatabase and hands out its DAO: one
 * version_export_operations table with three indices. createOpenDelegate supplies the callbacks
 * run when the database opens: createAllTables builds the schema on a new file, onValidateSchema
 * compares the live table with the expected shape, and onOpen starts invalidation tracking.
 * createInvalidationTracker and clearAllTables name the same single table, so adding a table means
 * updating each of these places.
 */
package me.quanebex.colorprism2.creation.core.export

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class ExportOperationDatabase_Impl :
	ExportOperationDatabase() {
	/**
	 * Built on the first dao() call and reused afterwards; Kotlin's default lazy mode is
	 * synchronized, so concurrent callers share one instance.
	 */
	private val _exportOperationDao: Lazy<ExportOperationDao> = lazy {
		ExportOperationDao_Impl(this)
	}

	protected override fun createOpenDelegate(): RoomOpenDelegate {
		// Schema version 1; this identity hash must match the one createAllTables writes into
		// room_master_table.
		val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
			"9e8c3b5430cb19f09da904f2255af003",
			"13429a2484eb8c987dc46c94e526ba49") {
			public override fun createAllTables(connection: SQLiteConnection) {
				// Every statement uses IF NOT EXISTS, so running it again on a partly built file
				// does not fail.
				connection.execSQL("""
					CREATE TABLE IF NOT EXISTS `version_export_operations` (`id` TEXT NOT NULL, `token` TEXT NOT NULL, `version_id` TEXT NOT NULL, `sha256` TEXT NOT NULL, `content_length_bytes` INTEGER NOT NULL, `mime_type` TEXT NOT NULL, `destination_kind` TEXT NOT NULL, `target_uri` TEXT, `stage` TEXT NOT NULL, `failure_code` TEXT, PRIMARY KEY(`id`))
				""".trimIndent())
				connection.execSQL(
					"CREATE INDEX IF NOT EXISTS `index_version_export_operations_version_id_sha256` ON `version_export_operations` (`version_id`, `sha256`)")
				connection.execSQL(
					"CREATE INDEX IF NOT EXISTS `index_version_export_operations_stage` ON `version_export_operations` (`stage`)")
				// Unique, so inserting a second row with an existing token fails; the other two
				// indices only speed lookups by version_id plus sha256 and by stage.
				connection.execSQL(
					"CREATE UNIQUE INDEX IF NOT EXISTS `index_version_export_operations_token` ON `version_export_operations` (`token`)")
				connection.execSQL(
					"CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
				// The fixed id 42 with INSERT OR REPLACE keeps exactly one hash row.
				connection.execSQL(
					"INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e8c3b5430cb19f09da904f2255af003')")
			}

			// Drops only the data table and leaves room_master_table in place.
			public override fun dropAllTables(connection: SQLiteConnection) {
				connection.execSQL("DROP TABLE IF EXISTS `version_export_operations`")
			}

			public override fun onOpen(connection: SQLiteConnection) {
				internalInitInvalidationTracker(connection)
			}

			public override fun onPreMigrate(connection: SQLiteConnection) {
				dropFtsSyncTriggers(connection)
			}

			// Builds the expected TableInfo from the entity's columns and indices, reads the live
			// table, and on any mismatch reports both shapes in the message.
			public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
				val _columnsversion_export_operations: MutableMap<String, TableInfo.Column> =
					mutableMapOf()
				// Primary-key position 1 makes id the only key column; 0 means a column is not
				// part of the key.
				_columnsversion_export_operations["id"] = Column("id", "TEXT", true, 1, null,
					TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["token"] = Column("token", "TEXT", true, 0, null,
					TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["version_id"] = Column("version_id", "TEXT", true, 0,
					null, TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["sha256"] = Column("sha256", "TEXT", true, 0, null,
					TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["content_length_bytes"] =
					Column("content_length_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["mime_type"] = Column("mime_type", "TEXT", true, 0,
					null, TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["destination_kind"] = Column("destination_kind", "TEXT",
					true, 0, null, TableInfo.CREATED_FROM_ENTITY)
				// target_uri and failure_code are the only nullable columns, matching the String?
				// fields in ExportOperationEntity.
				_columnsversion_export_operations["target_uri"] = Column("target_uri", "TEXT", false, 0,
					null, TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["stage"] = Column("stage", "TEXT", true, 0, null,
					TableInfo.CREATED_FROM_ENTITY)
				_columnsversion_export_operations["failure_code"] = Column("failure_code", "TEXT", false, 0,
					null, TableInfo.CREATED_FROM_ENTITY)
				// Left empty because the table declares no foreign keys.
				val _foreignKeysversion_export_operations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
				val _indicesversion_export_operations: MutableSet<TableInfo.Index> = mutableSetOf()
				_indicesversion_export_operations.add(TableInfo.Index("index_version_export_operations_version_id_sha256",
					false, listOf("version_id", "sha256"), listOf("ASC", "ASC")))
				_indicesversion_export_operations.add(TableInfo.Index("index_version_export_operations_stage",
					false, listOf("stage"), listOf("ASC")))
				_indicesversion_export_operations.add(TableInfo.Index("index_version_export_operations_token",
					true, listOf("token"), listOf("ASC")))
				val _infoversion_export_operations: TableInfo =
					TableInfo("version_export_operations", _columnsversion_export_operations,
						_foreignKeysversion_export_operations, _indicesversion_export_operations)
				val _existingversion_export_operations: TableInfo =
					read(connection, "version_export_operations")
				// Any difference in column type, nullability, key position or index fails
				// validation, for example dropping the unique flag on the token index.
				if (!_infoversion_export_operations.equals(_existingversion_export_operations)) {
					return ValidationResult(false,
						("""
				version_export_operations(me.quanebex.colorprism2.creation.core.export.ExportOperationEntity).
				 Expected:
				""".trimIndent()
								+ "\n" + _infoversion_export_operations) + "\n" +
								(" Found:\n" + _existingversion_export_operations))
				}
				return ValidationResult(true, null)
			}

			public override fun onCreate(connection: SQLiteConnection) {
			}

			public override fun onPostMigrate(connection: SQLiteConnection) {
			}
		}
		return _openDelegate
	}

	protected override fun createInvalidationTracker(): InvalidationTracker {
		val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
		val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
		// There are no shadow tables or views, so only changes to version_export_operations notify
		// observers.
		return InvalidationTracker(this, _shadowTablesMap, _viewTables, "version_export_operations")
	}

	public override fun clearAllTables() {
		// false tells the clear that this schema has no foreign keys.
		super.performClear(false, "version_export_operations")
	}

	protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
		val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
		// Lists the type converters that ExportOperationDao_Impl reports as required, keyed by the
		// DAO class.
		_typeConvertersMap[ExportOperationDao::class] = ExportOperationDao_Impl.getRequiredConverters()
		return _typeConvertersMap
	}

	public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
		// Both this set and the migration list below stay empty because no auto-migrations are
		// declared for version 1.
		val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
		return _autoMigrationSpecsSet
	}

	public override
			fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
			List<Migration> {
		val _autoMigrations: MutableList<Migration> = mutableListOf()
		return _autoMigrations
	}

	/**
	 * Each call returns the same lazily built DAO.
	 */
	public override fun dao(): ExportOperationDao = _exportOperationDao.value
}
