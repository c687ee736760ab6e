/*
 * Implements the analysis record DAO with SQLite statements bound by hand and run through the Room
 * database. Writes go through a reusable insert adapter or a prepared DELETE, each run as a
 * writing call inside a transaction. Reads prepare a SELECT, bind kind and key, map columns by
 * name into entities and close the statement in finally. apply wraps the interface's default loop
 * in one transaction, so its nested writes and deletes share it.
 */
package me.quanebex.colorprism2.photo.core.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import me.quanebex.colorprism2.photo.core.analysis.AnalysisMutation

@Suppress("ProtectedInFinal", "UNCHECKED_CAST")
public class AnalysisRecordDao_Impl(
    __db: RoomDatabase,
) : AnalysisRecordDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfAnalysisRecordEntity: EntityInsertAdapter<AnalysisRecordEntity>
    init {
        this.__db = __db
        // Column order in the INSERT must match bind indices 1 to 3 below; OR REPLACE lets a row
        // with the same kind and record key overwrite the old one.
        this.__insertAdapterOfAnalysisRecordEntity = object : EntityInsertAdapter<AnalysisRecordEntity>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `photo_analysis_records` (`kind`,`record_key`,`payload`) VALUES (?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: AnalysisRecordEntity) {
                statement.bindText(1, entity.kind)
                statement.bindText(2, entity.recordKey)
                statement.bindBlob(3, entity.payload)
            }
        }
    }

    /**
     * The flags mark this as a writing call run inside a transaction.
     */
    public override suspend fun write(entity: AnalysisRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAnalysisRecordEntity.insert(_connection, entity)
    }

    public override suspend fun apply(mutations: List<AnalysisMutation>): Unit = performInTransactionSuspending(__db) {
        // Calls the interface's default body; its write and delete calls join this transaction, so
        // a failure part-way rolls back every mutation in the batch.
        super@AnalysisRecordDao_Impl.apply(mutations)
    }

    public override suspend fun read(
        kind: String,
        key: String,
    ): AnalysisRecordEntity? {
        val _sql: String = "SELECT * FROM photo_analysis_records WHERE kind = ? AND record_key = ?"
        // Runs as a read-only call without a transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, kind)
                _argIndex = 2
                _stmt.bindText(_argIndex, key)
                // Column indexes are looked up by name, so a missing column throws rather than
                // reading the wrong field.
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfRecordKey: Int = getColumnIndexOrThrow(_stmt, "record_key")
                val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
                // Only the first row is read; the composite primary key allows at most one match,
                // and no row yields null.
                val _result: AnalysisRecordEntity?
                if (_stmt.step()) {
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpRecordKey: String
                    _tmpRecordKey = _stmt.getText(_columnIndexOfRecordKey)
                    val _tmpPayload: ByteArray
                    _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
                    _result = AnalysisRecordEntity(_tmpKind,_tmpRecordKey,_tmpPayload)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even if binding or reading throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun list(kind: String): List<AnalysisRecordEntity> {
        val _sql: String = "SELECT * FROM photo_analysis_records WHERE kind = ? ORDER BY record_key"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, kind)
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfRecordKey: Int = getColumnIndexOrThrow(_stmt, "record_key")
                val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
                val _result: MutableList<AnalysisRecordEntity> = mutableListOf()
                // Each step advances one row in record_key order; with no matching rows the loop
                // never runs and an empty list is returned.
                while (_stmt.step()) {
                    val _item: AnalysisRecordEntity
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpRecordKey: String
                    _tmpRecordKey = _stmt.getText(_columnIndexOfRecordKey)
                    val _tmpPayload: ByteArray
                    _tmpPayload = _stmt.getBlob(_columnIndexOfPayload)
                    _item = AnalysisRecordEntity(_tmpKind,_tmpRecordKey,_tmpPayload)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun delete(kind: String, key: String): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM photo_analysis_records WHERE kind = ? AND record_key = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, kind)
            _argIndex = 2
            _stmt.bindText(_argIndex, key)
            // A single step runs the DELETE; no affected-row count is returned, and an absent key
            // is not an error.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * No type converters are needed because every column is plain text or a blob.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
