/*
 * Stores ComposerDraftEntity rows in the composer_drafts table through a RoomDatabase connection.
 * save runs an insert adapter that is built once in init. The adapter's bind fills six
 * placeholders in column order and writes SQL NULL for each null optional field. load and delete
 * each prepare a statement bound to the project id and run it through performSuspending. Each
 * closes its statement in finally, whether or not stepping throws.
 */
package me.quanebex.colorprism2.creation.core.composer

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ComposerDraftDao_Impl(
  __db: RoomDatabase,
) : ComposerDraftDao {
  /**
   * Every DAO method passes this database to performSuspending to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every save call, so the insert SQL and bind logic live in one
   * place.
   */
  private val __insertAdapterOfComposerDraftEntity: EntityInsertAdapter<ComposerDraftEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfComposerDraftEntity = object : EntityInsertAdapter<ComposerDraftEntity>() {
      // OR REPLACE makes save an upsert, because project_id is the table's primary key. Saving
      // text "a" and then "b" for project "p1" leaves one row with text "b".
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `composer_drafts` (`project_id`,`text`,`reference_type`,`reference_target_id`,`scene_revision`,`reference_raw_type`) VALUES (?,?,?,?,?,?)"

      // Placeholder indices 1 to 6 follow the column order in createQuery. Reordering one without
      // the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ComposerDraftEntity) {
        statement.bindText(1, entity.projectId)
        statement.bindText(2, entity.text)
        // Each nullable field is bound as SQL NULL when it is null, so load can turn it back into
        // null through its isNull checks.
        val _tmpReferenceType: String? = entity.referenceType
        if (_tmpReferenceType == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReferenceType)
        }
        val _tmpReferenceTargetId: String? = entity.referenceTargetId
        if (_tmpReferenceTargetId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpReferenceTargetId)
        }
        // sceneRevision is bound with bindLong to match the INTEGER column.
        val _tmpSceneRevision: Long? = entity.sceneRevision
        if (_tmpSceneRevision == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSceneRevision)
        }
        val _tmpReferenceRawType: String? = entity.referenceRawType
        if (_tmpReferenceRawType == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReferenceRawType)
        }
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (inTransaction true).
   */
  public override suspend fun save(entity: ComposerDraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfComposerDraftEntity.insert(_connection, entity)
  }

  public override suspend fun load(projectId: String): ComposerDraftEntity? {
    // project_id is the primary key, so at most one row can match. LIMIT 1 only stops the scan
    // early, and a missing id yields null.
    val _sql: String = "SELECT * FROM composer_drafts WHERE project_id = ? LIMIT 1"
    // Runs as a read-only call without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        // Indexes are looked up by name because the query uses SELECT *. A missing column throws
        // here instead of returning a wrong field.
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfReferenceType: Int = getColumnIndexOrThrow(_stmt, "reference_type")
        val _columnIndexOfReferenceTargetId: Int = getColumnIndexOrThrow(_stmt, "reference_target_id")
        val _columnIndexOfSceneRevision: Int = getColumnIndexOrThrow(_stmt, "scene_revision")
        val _columnIndexOfReferenceRawType: Int = getColumnIndexOrThrow(_stmt, "reference_raw_type")
        val _result: ComposerDraftEntity?
        if (_stmt.step()) {
          val _tmpProjectId: String
          // project_id and text are read without a null check because the schema declares both NOT
          // NULL.
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpReferenceType: String?
          if (_stmt.isNull(_columnIndexOfReferenceType)) {
            _tmpReferenceType = null
          } else {
            _tmpReferenceType = _stmt.getText(_columnIndexOfReferenceType)
          }
          val _tmpReferenceTargetId: String?
          if (_stmt.isNull(_columnIndexOfReferenceTargetId)) {
            _tmpReferenceTargetId = null
          } else {
            _tmpReferenceTargetId = _stmt.getText(_columnIndexOfReferenceTargetId)
          }
          val _tmpSceneRevision: Long?
          if (_stmt.isNull(_columnIndexOfSceneRevision)) {
            _tmpSceneRevision = null
          } else {
            _tmpSceneRevision = _stmt.getLong(_columnIndexOfSceneRevision)
          }
          val _tmpReferenceRawType: String?
          if (_stmt.isNull(_columnIndexOfReferenceRawType)) {
            _tmpReferenceRawType = null
          } else {
            _tmpReferenceRawType = _stmt.getText(_columnIndexOfReferenceRawType)
          }
          _result = ComposerDraftEntity(
            projectId = _tmpProjectId,
            text = _tmpText,
            referenceType = _tmpReferenceType,
            referenceTargetId = _tmpReferenceTargetId,
            sceneRevision = _tmpSceneRevision,
            referenceRawType = _tmpReferenceRawType,
          )
        } else {
          _result = null
        }
        // The block's last expression is what performSuspending returns from load.
        _result
      } finally {
        // Closing in finally releases the statement even when bind or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(projectId: String) {
    val _sql: String = "DELETE FROM composer_drafts WHERE project_id = ?"
    // Runs as a write inside a transaction. Deleting an unknown project id affects zero rows and
    // raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        // A single step executes the DELETE, and its Boolean result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * This DAO needs no type converters, so the list is empty. The database's
     * getRequiredTypeConverterClasses reports this list.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
