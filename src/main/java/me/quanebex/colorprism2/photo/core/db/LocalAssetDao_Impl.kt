/*
 * Implements LocalAssetDao against the local_asset_imports table using Room's connection helpers.
 * Writes go through an insert adapter and an update adapter, both created once in init. Reads
 * prepare a statement, bind selection_key (and the asset id) from index 1, map each row through
 * readAll and close the statement in finally. observe wraps the list query in a Flow that re-runs
 * when the table changes, while list, find and delete each run once as suspend calls.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ProtectedInFinal", "UNCHECKED_CAST")
public class LocalAssetDao_Impl(
    __db: RoomDatabase,
) : LocalAssetDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfLocalAssetEntity: LocalAssetInsertAdapter

    private val __updateAdapterOfLocalAssetEntity: LocalAssetUpdateAdapter
    /**
     * The fields are set in init from the constructor parameter of the same name, so this.__db is
     * needed to tell the two apart.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfLocalAssetEntity = LocalAssetInsertAdapter()
        this.__updateAdapterOfLocalAssetEntity = LocalAssetUpdateAdapter()
    }

    /**
     * The flags mean read-only false and in-transaction true, so the insert runs as a write in its
     * own transaction.
     */
    public override suspend fun insert(entity: LocalAssetEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfLocalAssetEntity.insert(_connection, entity)
    }

    /**
     * The whole batch runs in one transaction around the interface's default insertAll, so an
     * exception part way rolls back the rows already inserted in that call.
     */
    public override suspend fun insertAll(entities: List<LocalAssetEntity>): Unit = performInTransactionSuspending(__db) {
        super@LocalAssetDao_Impl.insertAll(entities)
    }

    /**
     * Returns the number of rows the update adapter changed, which is 0 when no row matches the
     * entity's key.
     */
    public override suspend fun update(entity: LocalAssetEntity): Int = performSuspending(__db, false, true) { _connection ->
        var _result: Int = 0
        _result += __updateAdapterOfLocalAssetEntity.handle(_connection, entity)
        _result
    }

    /**
     * The Flow re-queries whenever local_asset_imports changes and emits the full list each time.
     * The false flag means the query does not run in a transaction.
     */
    public override fun observe(selectionKey: String): Flow<List<LocalAssetEntity>> {
        // Rows are sorted by selection_order ascending, so both observe and list return them in
        // that order.
        val _sql: String = "SELECT * FROM local_asset_imports WHERE selection_key = ? ORDER BY selection_order"
        return createFlow(__db, false, arrayOf("local_asset_imports")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // SQLite arguments are 1-based, so the single placeholder is bound at index 1.
                _stmt.bindText(_argIndex, selectionKey)
                readAll(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun list(selectionKey: String): List<LocalAssetEntity> {
        val _sql: String = "SELECT * FROM local_asset_imports WHERE selection_key = ? ORDER BY selection_order"
        // Read-only and outside a transaction, unlike the writes.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, selectionKey)
                readAll(_stmt)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns how many rows the statement removed, which is 0 when no row matched both keys.
     */
    public override suspend fun delete(selectionKey: String, assetId: String): Int = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM local_asset_imports WHERE selection_key = ? AND local_asset_id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, selectionKey)
            _argIndex = 2
            _stmt.bindText(_argIndex, assetId)
            _stmt.step()
            // getTotalChangedRows reads the change count from the connection, so it must follow
            // step on this same connection.
            getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
    }

    /**
     * Both keys must match, so an asset stored under another selection_key gives null.
     */
    public override suspend fun find(selectionKey: String, assetId: String): LocalAssetEntity? {
        val _sql: String = "SELECT * FROM local_asset_imports WHERE selection_key = ? AND local_asset_id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, selectionKey)
                _argIndex = 2
                _stmt.bindText(_argIndex, assetId)
                // local_asset_id is the primary key, so at most one row matches.
                readAll(_stmt).firstOrNull()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Maps every remaining row of a prepared, bound statement to a LocalAssetEntity; the caller
     * closes the statement. Indexes are looked up by name once, so a missing column throws before
     * any row is read.
     */
    private fun readAll(_stmt: SQLiteStatement): List<LocalAssetEntity> {
        val _columnIndexOfLocalAssetId: Int = getColumnIndexOrThrow(_stmt, "local_asset_id")
        val _columnIndexOfSelectionKey: Int = getColumnIndexOrThrow(_stmt, "selection_key")
        val _columnIndexOfSelectionOrder: Int = getColumnIndexOrThrow(_stmt, "selection_order")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "source_uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _columnIndexOfMediaKind: Int = getColumnIndexOrThrow(_stmt, "media_kind")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfImportState: Int = getColumnIndexOrThrow(_stmt, "import_state")
        val _columnIndexOfStorageKey: Int = getColumnIndexOrThrow(_stmt, "storage_key")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "size_bytes")
        val _columnIndexOfMotionPhotoState: Int = getColumnIndexOrThrow(_stmt, "motion_photo_state")
        val _columnIndexOfMotionPhotoFormat: Int = getColumnIndexOrThrow(_stmt, "motion_photo_format")
        val _columnIndexOfMotionPhotoDynamicStorageKey: Int = getColumnIndexOrThrow(_stmt, "motion_photo_dynamic_storage_key")
        val _columnIndexOfMotionPhotoDynamicSha256: Int = getColumnIndexOrThrow(_stmt, "motion_photo_dynamic_sha256")
        val _columnIndexOfMotionPhotoDynamicSizeBytes: Int = getColumnIndexOrThrow(_stmt, "motion_photo_dynamic_size_bytes")
        val _columnIndexOfMotionPhotoDynamicOffsetBytes: Int = getColumnIndexOrThrow(_stmt, "motion_photo_dynamic_offset_bytes")
        val _columnIndexOfMotionPhotoDynamicLengthBytes: Int = getColumnIndexOrThrow(_stmt, "motion_photo_dynamic_length_bytes")
        val _columnIndexOfMotionPhotoTimestampUs: Int = getColumnIndexOrThrow(_stmt, "motion_photo_timestamp_us")
        val _columnIndexOfMotionPhotoOrientationDegrees: Int = getColumnIndexOrThrow(_stmt, "motion_photo_orientation_degrees")
        val _columnIndexOfMotionPhotoHasAudio: Int = getColumnIndexOrThrow(_stmt, "motion_photo_has_audio")
        val _result: MutableList<LocalAssetEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty result gives an empty list.
        // Booleans are stored as integers: 1 reads as true, 0 as false, and NULL stays null.
        while (_stmt.step()) {
            // Nullable columns read back as null, never as an empty string or zero.
            val _tmpMotionPhotoHasAudio: Boolean? = if (_stmt.isNull(_columnIndexOfMotionPhotoHasAudio)) null else _stmt.getLong(_columnIndexOfMotionPhotoHasAudio).toInt() != 0
            // Arguments are positional and must follow LocalAssetEntity's constructor order.
            // selection_order and the orientation degrees are read as 64-bit values and narrowed
            // with toInt.
            _result.add(
                LocalAssetEntity(
                    _stmt.getText(_columnIndexOfLocalAssetId),
                    _stmt.getText(_columnIndexOfSelectionKey),
                    _stmt.getLong(_columnIndexOfSelectionOrder).toInt(),
                    _stmt.getText(_columnIndexOfSourceUri),
                    _stmt.getText(_columnIndexOfDisplayName),
                    _stmt.getText(_columnIndexOfMediaKind),
                    if (_stmt.isNull(_columnIndexOfMimeType)) null else _stmt.getText(_columnIndexOfMimeType),
                    _stmt.getText(_columnIndexOfImportState),
                    if (_stmt.isNull(_columnIndexOfStorageKey)) null else _stmt.getText(_columnIndexOfStorageKey),
                    if (_stmt.isNull(_columnIndexOfSha256)) null else _stmt.getText(_columnIndexOfSha256),
                    if (_stmt.isNull(_columnIndexOfSizeBytes)) null else _stmt.getLong(_columnIndexOfSizeBytes),
                    _stmt.getText(_columnIndexOfMotionPhotoState),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoFormat)) null else _stmt.getText(_columnIndexOfMotionPhotoFormat),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoDynamicStorageKey)) null else _stmt.getText(_columnIndexOfMotionPhotoDynamicStorageKey),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoDynamicSha256)) null else _stmt.getText(_columnIndexOfMotionPhotoDynamicSha256),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoDynamicSizeBytes)) null else _stmt.getLong(_columnIndexOfMotionPhotoDynamicSizeBytes),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoDynamicOffsetBytes)) null else _stmt.getLong(_columnIndexOfMotionPhotoDynamicOffsetBytes),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoDynamicLengthBytes)) null else _stmt.getLong(_columnIndexOfMotionPhotoDynamicLengthBytes),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoTimestampUs)) null else _stmt.getLong(_columnIndexOfMotionPhotoTimestampUs),
                    if (_stmt.isNull(_columnIndexOfMotionPhotoOrientationDegrees)) null else _stmt.getLong(_columnIndexOfMotionPhotoOrientationDegrees).toInt(),
                    _tmpMotionPhotoHasAudio,
                ),
            )
        }
        return _result
    }

    public companion object {
        /**
         * Lists no type converters, because every column maps to a plain text, integer or boolean
         * field.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
