/*
 * Implements ExportOperationDao over a RoomDatabase by binding SQL statements to the ten columns
 * of version_export_operations. Writes go through one EntityInsertAdapter, built in the
 * constructor, which maps each ExportOperationEntity field to a positional parameter. Reads
 * prepare a statement, look up column indexes by name, step through the rows and rebuild entities.
 * Every call runs its block inside performSuspending on a connection from the database, and each
 * prepared statement is closed in a finally block. The four query methods repeat the same
 * row-to-entity mapping, so a schema change must be applied to each copy.
 */
package me.quanebex.colorprism2.creation.core.export

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "LocalVariableName",
  "REDUNDANT_PROJECTION",
  "RemoveRedundantQualifierName",
  "UNNECESSARY_NOT_NULL_ASSERTION",
  "WeakerAccess",
)
/**
 * Takes the database whose connections all five DAO methods use; nothing else is injected.
 */
class ExportOperationDao_Impl(
  __db: RoomDatabase,
) : ExportOperationDao {
  private val __db: RoomDatabase

  /**
   * Shared by every save call. Its SQL is fixed at construction, so its column list must stay in
   * step with the bind order below.
   */
  private val __insertAdapterOfExportOperationEntity: EntityInsertAdapter<ExportOperationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfExportOperationEntity = object : EntityInsertAdapter<ExportOperationEntity>() {
      // INSERT OR REPLACE matches OnConflictStrategy.REPLACE on the interface. A row that
      // conflicts on a key is deleted and the new row is inserted, so saving with a key that is
      // already present overwrites the whole row instead of throwing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `version_export_operations` (`id`,`token`,`version_id`,`sha256`,`content_length_bytes`,`mime_type`,`destination_kind`,`target_uri`,`stage`,`failure_code`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and follow the column list in createQuery; for example,
      // position 5 is content_length_bytes, bound as a Long. Swapping two text bindings would
      // store values under the wrong columns with no error.
      protected override fun bind(statement: SQLiteStatement, entity: ExportOperationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.token)
        statement.bindText(3, entity.versionId)
        statement.bindText(4, entity.sha256)
        statement.bindLong(5, entity.contentLengthBytes)
        statement.bindText(6, entity.mimeType)
        statement.bindText(7, entity.destinationKind)
        // target_uri and failure_code are the only nullable fields, so each is branched to
        // bindNull, because bindText takes a non-null String.
        val _tmpTargetUri: String? = entity.targetUri
        if (_tmpTargetUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTargetUri)
        }
        statement.bindText(9, entity.stage)
        val _tmpFailureCode: String? = entity.failureCode
        if (_tmpFailureCode == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFailureCode)
        }
      }
    }
  }

  /**
   * Runs writable (isReadOnly false) and inside a transaction (inTransaction true). Any SQL
   * failure propagates to the caller.
   */
  public override suspend fun save(entity: ExportOperationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExportOperationEntity.insert(_connection, entity)
  }

  /**
   * Looks up a row by id. When nothing matches, step() returns false and the result is null; when
   * rows match, only the first one is read.
   */
  public override suspend fun get(id: String): ExportOperationEntity? {
    val _sql: String = "SELECT * FROM version_export_operations WHERE id = ?"
    // Opened read-only (true) and without a transaction (false), like every query method in this
    // class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite parameter indexes are 1-based, so the single :id placeholder is argument 1.
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by column name instead of being assumed from the order of SELECT
        // *, and getColumnIndexOrThrow fails at once if a column is missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfContentLengthBytes: Int = getColumnIndexOrThrow(_stmt, "content_length_bytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfDestinationKind: Int = getColumnIndexOrThrow(_stmt, "destination_kind")
        val _columnIndexOfTargetUri: Int = getColumnIndexOrThrow(_stmt, "target_uri")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _result: ExportOperationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // Only target_uri and failure_code are checked with isNull; the other eight columns are
          // read straight into non-null locals.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpContentLengthBytes: Long
          // content_length_bytes is read with getLong, matching the bindLong used by the insert
          // adapter.
          _tmpContentLengthBytes = _stmt.getLong(_columnIndexOfContentLengthBytes)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDestinationKind: String
          _tmpDestinationKind = _stmt.getText(_columnIndexOfDestinationKind)
          val _tmpTargetUri: String?
          if (_stmt.isNull(_columnIndexOfTargetUri)) {
            _tmpTargetUri = null
          } else {
            _tmpTargetUri = _stmt.getText(_columnIndexOfTargetUri)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          // Named arguments here do not depend on the entity's parameter order, unlike the
          // positional calls in recoverable and completed.
          _result = ExportOperationEntity(
            id = _tmpId,
            token = _tmpToken,
            versionId = _tmpVersionId,
            sha256 = _tmpSha256,
            contentLengthBytes = _tmpContentLengthBytes,
            mimeType = _tmpMimeType,
            destinationKind = _tmpDestinationKind,
            targetUri = _tmpTargetUri,
            stage = _tmpStage,
            failureCode = _tmpFailureCode,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the matching row with the largest rowid for this version and hash, or null. Example:
   * if rows with rowid 3 and rowid 7 share both values, DESC with LIMIT 1 yields the rowid 7 row.
   */
  public override suspend fun findLatest(versionId: String, sha256: String): ExportOperationEntity? {
    val _sql: String = """
        SELECT * FROM version_export_operations
        WHERE version_id = ? AND sha256 = ?
        ORDER BY rowid DESC
        LIMIT 1
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments bind in the order their placeholders appear: version_id is 1 and sha256 is 2.
        _stmt.bindText(_argIndex, versionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfContentLengthBytes: Int = getColumnIndexOrThrow(_stmt, "content_length_bytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfDestinationKind: Int = getColumnIndexOrThrow(_stmt, "destination_kind")
        val _columnIndexOfTargetUri: Int = getColumnIndexOrThrow(_stmt, "target_uri")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _result: ExportOperationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpContentLengthBytes: Long
          _tmpContentLengthBytes = _stmt.getLong(_columnIndexOfContentLengthBytes)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDestinationKind: String
          _tmpDestinationKind = _stmt.getText(_columnIndexOfDestinationKind)
          val _tmpTargetUri: String?
          if (_stmt.isNull(_columnIndexOfTargetUri)) {
            _tmpTargetUri = null
          } else {
            _tmpTargetUri = _stmt.getText(_columnIndexOfTargetUri)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          _result = ExportOperationEntity(
            id = _tmpId,
            token = _tmpToken,
            versionId = _tmpVersionId,
            sha256 = _tmpSha256,
            contentLengthBytes = _tmpContentLengthBytes,
            mimeType = _tmpMimeType,
            destinationKind = _tmpDestinationKind,
            targetUri = _tmpTargetUri,
            stage = _tmpStage,
            failureCode = _tmpFailureCode,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects every row whose stage is neither COMPLETED nor FAILED, in ascending rowid order. It
   * returns an empty list, not null, when no row matches.
   */
  public override suspend fun recoverable(): List<ExportOperationEntity> {
    val _sql: String = """
        SELECT * FROM version_export_operations
        WHERE stage NOT IN ('COMPLETED', 'FAILED')
        ORDER BY rowid
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfContentLengthBytes: Int = getColumnIndexOrThrow(_stmt, "content_length_bytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfDestinationKind: Int = getColumnIndexOrThrow(_stmt, "destination_kind")
        val _columnIndexOfTargetUri: Int = getColumnIndexOrThrow(_stmt, "target_uri")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        // Rows are appended in the order the query returns them, so the list keeps ascending rowid
        // order.
        val _result: MutableList<ExportOperationEntity> = mutableListOf()
        // step() advances one row per iteration and returns false after the last, so each matching
        // row is added once.
        while (_stmt.step()) {
          val _item: ExportOperationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpContentLengthBytes: Long
          _tmpContentLengthBytes = _stmt.getLong(_columnIndexOfContentLengthBytes)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDestinationKind: String
          _tmpDestinationKind = _stmt.getText(_columnIndexOfDestinationKind)
          val _tmpTargetUri: String?
          if (_stmt.isNull(_columnIndexOfTargetUri)) {
            _tmpTargetUri = null
          } else {
            _tmpTargetUri = _stmt.getText(_columnIndexOfTargetUri)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          // Positional constructor call: the entity's parameters must keep the order of these
          // locals. Because most of them are String, reordering the entity's parameters would
          // still compile but put values into the wrong fields.
          _item = ExportOperationEntity(_tmpId,_tmpToken,_tmpVersionId,_tmpSha256,_tmpContentLengthBytes,_tmpMimeType,_tmpDestinationKind,_tmpTargetUri,_tmpStage,_tmpFailureCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as recoverable, but only for rows in stage COMPLETED, oldest rowid first. It
   * returns an empty list when there are none.
   */
  public override suspend fun completed(): List<ExportOperationEntity> {
    val _sql: String = """
        SELECT * FROM version_export_operations
        WHERE stage = 'COMPLETED'
        ORDER BY rowid
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfVersionId: Int = getColumnIndexOrThrow(_stmt, "version_id")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfContentLengthBytes: Int = getColumnIndexOrThrow(_stmt, "content_length_bytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mime_type")
        val _columnIndexOfDestinationKind: Int = getColumnIndexOrThrow(_stmt, "destination_kind")
        val _columnIndexOfTargetUri: Int = getColumnIndexOrThrow(_stmt, "target_uri")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _result: MutableList<ExportOperationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExportOperationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpToken: String
          _tmpToken = _stmt.getText(_columnIndexOfToken)
          val _tmpVersionId: String
          _tmpVersionId = _stmt.getText(_columnIndexOfVersionId)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpContentLengthBytes: Long
          _tmpContentLengthBytes = _stmt.getLong(_columnIndexOfContentLengthBytes)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpDestinationKind: String
          _tmpDestinationKind = _stmt.getText(_columnIndexOfDestinationKind)
          val _tmpTargetUri: String?
          if (_stmt.isNull(_columnIndexOfTargetUri)) {
            _tmpTargetUri = null
          } else {
            _tmpTargetUri = _stmt.getText(_columnIndexOfTargetUri)
          }
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          _item = ExportOperationEntity(_tmpId,_tmpToken,_tmpVersionId,_tmpSha256,_tmpContentLengthBytes,_tmpMimeType,_tmpDestinationKind,_tmpTargetUri,_tmpStage,_tmpFailureCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, String? or Long, so no
     * TypeConverter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
