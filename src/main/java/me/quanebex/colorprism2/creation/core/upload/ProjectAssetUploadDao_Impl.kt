/*
 * Stores upload batches and their per-asset item rows in two SQLite tables through Room, and reads
 * each batch back together with its items. Writes go through two insert adapters whose INSERT OR
 * REPLACE statements overwrite a conflicting row instead of failing. Every read that returns a
 * batch with items takes the same path. It steps the batch query once to collect batch ids into a
 * map, runs a second query that loads the items for those ids, then resets and steps the batch
 * query again to build the result. Three compound operations run their superclass bodies inside
 * one transaction. observeLatest re-runs its query whenever either table changes.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ProjectAssetUploadDao_Impl(
  __db: RoomDatabase,
) : ProjectAssetUploadDao() {
  /**
   * Database that every method in this class runs against; performSuspending,
   * performInTransactionSuspending and createFlow each take a connection from it.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole batch rows; its bind order must match the twelve-column list in its createQuery
   * string.
   */
  private val __insertAdapterOfProjectAssetUploadBatchEntity:
      EntityInsertAdapter<ProjectAssetUploadBatchEntity>

  /**
   * Writes whole item rows; its bind order must match the fourteen-column list in its createQuery
   * string.
   */
  private val __insertAdapterOfProjectAssetUploadItemEntity:
      EntityInsertAdapter<ProjectAssetUploadItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProjectAssetUploadBatchEntity = object :
        EntityInsertAdapter<ProjectAssetUploadBatchEntity>() {
      // OR REPLACE means that when a uniqueness constraint conflicts, SQLite deletes the old row
      // and inserts this one, so putting a batch whose key already exists overwrites it rather
      // than throwing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_asset_upload_batches` (`id`,`client_operation_id`,`project_id`,`selection_id`,`initial_revision`,`current_revision`,`policy_version`,`purposes_json`,`status`,`consent_grant_id`,`failure_code`,`created_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and follow the column list exactly, so adding or
      // reordering a column means renumbering every bind call below.
      protected override fun bind(statement: SQLiteStatement,
          entity: ProjectAssetUploadBatchEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.clientOperationId)
        statement.bindText(3, entity.projectId)
        statement.bindText(4, entity.selectionId)
        // Revisions are Longs and are stored as SQLite integers; get, getByClientOperationId,
        // getActiveForProject and observeLatest read them back with getLong.
        statement.bindLong(5, entity.initialRevision)
        statement.bindLong(6, entity.currentRevision)
        statement.bindText(7, entity.policyVersion)
        statement.bindText(8, entity.purposesJson)
        statement.bindText(9, entity.status)
        // bindText takes only a non-null String, so each nullable field is read once into a local
        // and bound as SQL NULL when absent; the reads below turn NULL back into null with isNull.
        val _tmpConsentGrantId: String? = entity.consentGrantId
        if (_tmpConsentGrantId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpConsentGrantId)
        }
        val _tmpFailureCode: String? = entity.failureCode
        if (_tmpFailureCode == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFailureCode)
        }
        // Epoch milliseconds fill created_at_epoch_ms, the column that getActiveForProject,
        // observeLatest and recoverableBatchIds sort on.
        statement.bindLong(12, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfProjectAssetUploadItemEntity = object :
        EntityInsertAdapter<ProjectAssetUploadItemEntity>() {
      // Same replace-on-conflict rule as the batch adapter, so re-inserting an item whose key
      // already exists overwrites that item's row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `project_asset_upload_items` (`batch_id`,`local_asset_id`,`selection_order`,`display_name`,`mime_type`,`sha256`,`size_bytes`,`status`,`upload_session_id`,`current_generation_id`,`object_version`,`server_asset_id`,`ingest_job_id`,`failure_code`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProjectAssetUploadItemEntity) {
        statement.bindText(1, entity.batchId)
        statement.bindText(2, entity.localAssetId)
        // The Int order is widened to Long for binding; the fetch helper narrows it back with
        // toInt, so values written from an Int come back unchanged.
        statement.bindLong(3, entity.selectionOrder.toLong())
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.mimeType)
        statement.bindText(6, entity.sha256)
        statement.bindLong(7, entity.sizeBytes)
        statement.bindText(8, entity.status)
        // Positions 9 through 14 are nullable and each is bound as NULL when its field is null,
        // the same pattern the batch adapter uses.
        val _tmpUploadSessionId: String? = entity.uploadSessionId
        if (_tmpUploadSessionId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUploadSessionId)
        }
        val _tmpCurrentGenerationId: String? = entity.currentGenerationId
        if (_tmpCurrentGenerationId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCurrentGenerationId)
        }
        val _tmpObjectVersion: String? = entity.objectVersion
        if (_tmpObjectVersion == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpObjectVersion)
        }
        val _tmpServerAssetId: String? = entity.serverAssetId
        if (_tmpServerAssetId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerAssetId)
        }
        val _tmpIngestJobId: String? = entity.ingestJobId
        if (_tmpIngestJobId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpIngestJobId)
        }
        val _tmpFailureCode: String? = entity.failureCode
        if (_tmpFailureCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpFailureCode)
        }
      }
    }
  }

  /**
   * Runs as a write inside its own transaction and inserts one batch row, replacing any row it
   * conflicts with.
   */
  protected override suspend fun putBatch(entity: ProjectAssetUploadBatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectAssetUploadBatchEntity.insert(_connection, entity)
  }

  /**
   * Inserts the whole list inside one transaction, so an exception partway through leaves none of
   * the list written; an empty list writes nothing.
   */
  protected override suspend fun putItems(entities: List<ProjectAssetUploadItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProjectAssetUploadItemEntity.insert(_connection, entities)
  }

  /**
   * Read-only lookup; status is bound as non-null when written, so a null result means no batch
   * has this id.
   */
  protected override suspend fun status(batchId: String): String? {
    val _sql: String = "SELECT status FROM project_asset_upload_batches WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, batchId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Checks only whether the project has a QUEUED or PROCESSING batch; there is no ORDER BY, so
   * when several match, SQLite chooses which id comes back, unlike getActiveForProject, which
   * picks the newest.
   */
  protected override suspend fun activeBatchIdForProject(projectId: String): String? {
    val _sql: String =
        "SELECT id FROM project_asset_upload_batches WHERE project_id = ? AND status IN ('QUEUED', 'PROCESSING') LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Removes every item row of the batch inside a write transaction and leaves the batch row itself
   * alone; a batch with no items is a no-op.
   */
  protected override suspend fun deleteItems(batchId: String) {
    val _sql: String = "DELETE FROM project_asset_upload_items WHERE batch_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, batchId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Wraps the superclass body in one transaction, so any DAO calls it makes share that transaction
   * and an exception rolls all of its writes back.
   */
  public override suspend fun replace(batch: ProjectAssetUploadBatchEntity,
      items: List<ProjectAssetUploadItemEntity>): Unit = performInTransactionSuspending(__db) {
    super@ProjectAssetUploadDao_Impl.replace(batch, items)
  }

  /**
   * Same single-transaction wrapping as replace; the Boolean comes straight from the superclass
   * body.
   */
  public override suspend fun replaceUnlessCanceled(batch: ProjectAssetUploadBatchEntity,
      items: List<ProjectAssetUploadItemEntity>): Boolean = performInTransactionSuspending(__db) {
    super@ProjectAssetUploadDao_Impl.replaceUnlessCanceled(batch, items)
  }

  /**
   * Same single-transaction wrapping; running inside one transaction keeps any check the body
   * makes and the insert it makes atomic with respect to other writers on this database.
   */
  public override suspend fun insertIfNoActive(batch: ProjectAssetUploadBatchEntity,
      items: List<ProjectAssetUploadItemEntity>): Boolean = performInTransactionSuspending(__db) {
    super@ProjectAssetUploadDao_Impl.insertIfNoActive(batch, items)
  }

  /**
   * Runs read-only inside a transaction, so the batch query and the item query below see the same
   * committed data.
   */
  public override suspend fun get(batchId: String): ProjectAssetUploadBatchWithItems? {
    val _sql: String = "SELECT * FROM project_asset_upload_batches WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, batchId)
        // SELECT * gives no fixed column order, so each index is looked up by name; a missing
        // column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt,
            "client_operation_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
        val _columnIndexOfInitialRevision: Int = getColumnIndexOrThrow(_stmt, "initial_revision")
        val _columnIndexOfCurrentRevision: Int = getColumnIndexOrThrow(_stmt, "current_revision")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
        val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        // Maps each batch id to the list that will receive its items; the fetch helper only
        // queries ids that are keys in this map.
        val _collectionItems: ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>> =
            ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>>()
        // First pass only collects keys; because id is matched by equality, at most one key is
        // added here.
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<ProjectAssetUploadItemEntity>())
          }
        }
        // Rewinds the statement with its bindings kept, so the next step returns the first row
        // again for building the result.
        _stmt.reset()
        // Fills each list in the map with the matching item rows; a batch without items keeps its
        // empty list.
        __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection, _collectionItems)
        val _result: ProjectAssetUploadBatchWithItems?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientOperationId: String
          _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSelectionId: String
          _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
          val _tmpInitialRevision: Long
          _tmpInitialRevision = _stmt.getLong(_columnIndexOfInitialRevision)
          val _tmpCurrentRevision: Long
          _tmpCurrentRevision = _stmt.getLong(_columnIndexOfCurrentRevision)
          val _tmpPolicyVersion: String
          _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
          val _tmpPurposesJson: String
          _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConsentGrantId: String?
          if (_stmt.isNull(_columnIndexOfConsentGrantId)) {
            _tmpConsentGrantId = null
          } else {
            _tmpConsentGrantId = _stmt.getText(_columnIndexOfConsentGrantId)
          }
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpRelation: ProjectAssetUploadBatchEntity
          _tmpRelation =
              ProjectAssetUploadBatchEntity(_tmpId,_tmpClientOperationId,_tmpProjectId,_tmpSelectionId,_tmpInitialRevision,_tmpCurrentRevision,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
          val _tmpItemsCollection: MutableList<ProjectAssetUploadItemEntity>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // The key was put into the map during the first pass over this same row, so getValue
          // finds it; it would throw only if the two passes returned different rows.
          _tmpItemsCollection = checkNotNull(_collectionItems.getValue(_tmpKey))
          // Items keep the order in which the item query returned them, because the fetch helper
          // has no ORDER BY.
          _result = ProjectAssetUploadBatchWithItems(_tmpRelation,_tmpItemsCollection)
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
   * Same two-pass read as get, keyed by client operation id; LIMIT 1 with no ORDER BY means SQLite
   * picks the row if the id is shared.
   */
  public override suspend fun getByClientOperationId(clientOperationId: String):
      ProjectAssetUploadBatchWithItems? {
    val _sql: String =
        "SELECT * FROM project_asset_upload_batches WHERE client_operation_id = ? LIMIT 1"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientOperationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt,
            "client_operation_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
        val _columnIndexOfInitialRevision: Int = getColumnIndexOrThrow(_stmt, "initial_revision")
        val _columnIndexOfCurrentRevision: Int = getColumnIndexOrThrow(_stmt, "current_revision")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
        val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _collectionItems: ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>> =
            ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>>()
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<ProjectAssetUploadItemEntity>())
          }
        }
        // Rewinds so the row counted in the first pass is read again to build the result.
        _stmt.reset()
        __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection, _collectionItems)
        val _result: ProjectAssetUploadBatchWithItems?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientOperationId: String
          _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSelectionId: String
          _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
          val _tmpInitialRevision: Long
          _tmpInitialRevision = _stmt.getLong(_columnIndexOfInitialRevision)
          val _tmpCurrentRevision: Long
          _tmpCurrentRevision = _stmt.getLong(_columnIndexOfCurrentRevision)
          val _tmpPolicyVersion: String
          _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
          val _tmpPurposesJson: String
          _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConsentGrantId: String?
          if (_stmt.isNull(_columnIndexOfConsentGrantId)) {
            _tmpConsentGrantId = null
          } else {
            _tmpConsentGrantId = _stmt.getText(_columnIndexOfConsentGrantId)
          }
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpRelation: ProjectAssetUploadBatchEntity
          _tmpRelation =
              ProjectAssetUploadBatchEntity(_tmpId,_tmpClientOperationId,_tmpProjectId,_tmpSelectionId,_tmpInitialRevision,_tmpCurrentRevision,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
          val _tmpItemsCollection: MutableList<ProjectAssetUploadItemEntity>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // Safe lookup because the first pass added this row's id as a key.
          _tmpItemsCollection = checkNotNull(_collectionItems.getValue(_tmpKey))
          _result = ProjectAssetUploadBatchWithItems(_tmpRelation,_tmpItemsCollection)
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
   * Lighter than getByClientOperationId: returns only the id, reads no items, and runs read-only
   * without a transaction.
   */
  public override suspend fun batchIdForClientOperation(clientOperationId: String): String? {
    val _sql: String =
        "SELECT id FROM project_asset_upload_batches WHERE client_operation_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientOperationId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Returns the newest QUEUED or PROCESSING batch of the project with its items. Ties on
   * created_at_epoch_ms fall to the larger id: two active batches both created at 1000 ms with ids
   * "a" and "b" yield "b".
   */
  public override suspend fun getActiveForProject(projectId: String):
      ProjectAssetUploadBatchWithItems? {
    val _sql: String =
        "\n        SELECT * FROM project_asset_upload_batches\n        WHERE project_id = ? AND status IN ('QUEUED', 'PROCESSING')\n        ORDER BY created_at_epoch_ms DESC, id DESC\n        LIMIT 1\n        "
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt,
            "client_operation_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
        val _columnIndexOfInitialRevision: Int = getColumnIndexOrThrow(_stmt, "initial_revision")
        val _columnIndexOfCurrentRevision: Int = getColumnIndexOrThrow(_stmt, "current_revision")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
        val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _collectionItems: ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>> =
            ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>>()
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<ProjectAssetUploadItemEntity>())
          }
        }
        // Rewinds so the newest active row is read again after the items are loaded.
        _stmt.reset()
        __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection, _collectionItems)
        val _result: ProjectAssetUploadBatchWithItems?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientOperationId: String
          _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSelectionId: String
          _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
          val _tmpInitialRevision: Long
          _tmpInitialRevision = _stmt.getLong(_columnIndexOfInitialRevision)
          val _tmpCurrentRevision: Long
          _tmpCurrentRevision = _stmt.getLong(_columnIndexOfCurrentRevision)
          val _tmpPolicyVersion: String
          _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
          val _tmpPurposesJson: String
          _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConsentGrantId: String?
          if (_stmt.isNull(_columnIndexOfConsentGrantId)) {
            _tmpConsentGrantId = null
          } else {
            _tmpConsentGrantId = _stmt.getText(_columnIndexOfConsentGrantId)
          }
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpRelation: ProjectAssetUploadBatchEntity
          _tmpRelation =
              ProjectAssetUploadBatchEntity(_tmpId,_tmpClientOperationId,_tmpProjectId,_tmpSelectionId,_tmpInitialRevision,_tmpCurrentRevision,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
          val _tmpItemsCollection: MutableList<ProjectAssetUploadItemEntity>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // The key is present because the first pass stored this row's id.
          _tmpItemsCollection = checkNotNull(_collectionItems.getValue(_tmpKey))
          _result = ProjectAssetUploadBatchWithItems(_tmpRelation,_tmpItemsCollection)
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
   * Emits the project's newest batch of any status, with its items, and null when the project has
   * none. Because both table names are watched, a change to items alone also re-runs the query and
   * emits a fresh value.
   */
  public override fun observeLatest(projectId: String): Flow<ProjectAssetUploadBatchWithItems?> {
    val _sql: String =
        "\n        SELECT * FROM project_asset_upload_batches\n        WHERE project_id = ?\n        ORDER BY created_at_epoch_ms DESC, id DESC\n        LIMIT 1\n        "
    return createFlow(__db, true, arrayOf("project_asset_upload_items",
        "project_asset_upload_batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, projectId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt,
            "client_operation_id")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "project_id")
        val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
        val _columnIndexOfInitialRevision: Int = getColumnIndexOrThrow(_stmt, "initial_revision")
        val _columnIndexOfCurrentRevision: Int = getColumnIndexOrThrow(_stmt, "current_revision")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
        val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_ms")
        val _collectionItems: ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>> =
            ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>>()
        while (_stmt.step()) {
          val _key: String
          _key = _stmt.getText(_columnIndexOfId)
          if (!_collectionItems.containsKey(_key)) {
            _collectionItems.put(_key, mutableListOf<ProjectAssetUploadItemEntity>())
          }
        }
        // Rewinds so the same newest row is stepped again to build the emitted value.
        _stmt.reset()
        __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection, _collectionItems)
        val _result: ProjectAssetUploadBatchWithItems?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpClientOperationId: String
          _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          val _tmpProjectId: String
          _tmpProjectId = _stmt.getText(_columnIndexOfProjectId)
          val _tmpSelectionId: String
          _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
          val _tmpInitialRevision: Long
          _tmpInitialRevision = _stmt.getLong(_columnIndexOfInitialRevision)
          val _tmpCurrentRevision: Long
          _tmpCurrentRevision = _stmt.getLong(_columnIndexOfCurrentRevision)
          val _tmpPolicyVersion: String
          _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
          val _tmpPurposesJson: String
          _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConsentGrantId: String?
          if (_stmt.isNull(_columnIndexOfConsentGrantId)) {
            _tmpConsentGrantId = null
          } else {
            _tmpConsentGrantId = _stmt.getText(_columnIndexOfConsentGrantId)
          }
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpRelation: ProjectAssetUploadBatchEntity
          _tmpRelation =
              ProjectAssetUploadBatchEntity(_tmpId,_tmpClientOperationId,_tmpProjectId,_tmpSelectionId,_tmpInitialRevision,_tmpCurrentRevision,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
          val _tmpItemsCollection: MutableList<ProjectAssetUploadItemEntity>
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // Present because the first pass added this row's id.
          _tmpItemsCollection = checkNotNull(_collectionItems.getValue(_tmpKey))
          _result = ProjectAssetUploadBatchWithItems(_tmpRelation,_tmpItemsCollection)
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
   * Lists unfinished batch ids oldest first, with ties on created_at_epoch_ms broken by ascending
   * id. Returns an empty list when nothing is QUEUED or PROCESSING, and runs read-only without a
   * transaction.
   */
  public override suspend fun recoverableBatchIds(): List<String> {
    val _sql: String =
        "\n        SELECT id FROM project_asset_upload_batches\n        WHERE status IN ('QUEUED', 'PROCESSING')\n        ORDER BY created_at_epoch_ms, id\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // id is stored as non-null text, so getText is read without an isNull check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the batch to CANCELED and clears failure_code only when it is neither READY nor CANCELED
   * and none of its items is BINDING or BOUND. Example: a PROCESSING batch with one BOUND item is
   * left unchanged and 0 is returned; with no such item, 1 is returned.
   */
  public override suspend fun cancelIfUnfinished(batchId: String): Int {
    val _sql: String =
        "UPDATE project_asset_upload_batches SET status = 'CANCELED', failure_code = NULL WHERE id = ? AND status NOT IN ('READY', 'CANCELED') AND NOT EXISTS (SELECT 1 FROM project_asset_upload_items WHERE batch_id = ? AND status IN ('BINDING', 'BOUND'))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, batchId)
        // The same id fills both placeholders: the batch row filter and the item subquery.
        _argIndex = 2
        _stmt.bindText(_argIndex, batchId)
        _stmt.step()
        // Returns the connection's changed-row count for the UPDATE just stepped: 1 when this
        // batch was canceled, 0 when no row matched or a condition blocked it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads item rows for every batch id key of the map and appends each row to its batch's list;
   * keys with no items keep their empty lists, and the rows are taken in the order the query
   * returns them.
   */
  private
      fun __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<ProjectAssetUploadItemEntity>>) {
    val _keySet: Set<String> = _map.keys
    // An empty map means no batch row matched, so no item query is prepared at all.
    if (_keySet.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay below SQLite's bound-argument limit.
    if (_map.size > 999) {
      // Each chunk comes back through this helper with a smaller map and takes the single-query
      // path below.
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipprojectAssetUploadItemsAsmeQuanebexColorprism2CreationCoreUploadProjectAssetUploadItemEntity(_connection,
            _tmpMap)
      }
      return
    }
    // Builds one IN list with one placeholder per key; three keys produce "IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `batch_id`,`local_asset_id`,`selection_order`,`display_name`,`mime_type`,`sha256`,`size_bytes`,`status`,`upload_session_id`,`current_generation_id`,`object_version`,`server_asset_id`,`ingest_job_id`,`failure_code` FROM `project_asset_upload_items` WHERE `batch_id` IN (")
    val _inputSize: Int = _keySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in the set's iteration order starting at position 1, matching the
    // placeholders one for one.
    for (_item: String in _keySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // batch_id is named in the SELECT list, so this lookup finds it; the early return leaves the
      // lists empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "batch_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed positions match the explicit column order of the SELECT built above; changing that
      // column list requires renumbering these indices.
      val _columnIndexOfBatchId: Int = 0
      val _columnIndexOfLocalAssetId: Int = 1
      val _columnIndexOfSelectionOrder: Int = 2
      val _columnIndexOfDisplayName: Int = 3
      val _columnIndexOfMimeType: Int = 4
      val _columnIndexOfSha256: Int = 5
      val _columnIndexOfSizeBytes: Int = 6
      val _columnIndexOfStatus: Int = 7
      val _columnIndexOfUploadSessionId: Int = 8
      val _columnIndexOfCurrentGenerationId: Int = 9
      val _columnIndexOfObjectVersion: Int = 10
      val _columnIndexOfServerAssetId: Int = 11
      val _columnIndexOfIngestJobId: Int = 12
      val _columnIndexOfFailureCode: Int = 13
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Rows whose batch_id is not a key of this map are skipped; a chunk's map holds only its
        // own keys.
        val _tmpRelation: MutableList<ProjectAssetUploadItemEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: ProjectAssetUploadItemEntity
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpLocalAssetId: String
          _tmpLocalAssetId = _stmt.getText(_columnIndexOfLocalAssetId)
          val _tmpSelectionOrder: Int
          // Stored from an Int, so narrowing back with toInt returns the written value.
          _tmpSelectionOrder = _stmt.getLong(_columnIndexOfSelectionOrder).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUploadSessionId: String?
          if (_stmt.isNull(_columnIndexOfUploadSessionId)) {
            _tmpUploadSessionId = null
          } else {
            _tmpUploadSessionId = _stmt.getText(_columnIndexOfUploadSessionId)
          }
          val _tmpCurrentGenerationId: String?
          if (_stmt.isNull(_columnIndexOfCurrentGenerationId)) {
            _tmpCurrentGenerationId = null
          } else {
            _tmpCurrentGenerationId = _stmt.getText(_columnIndexOfCurrentGenerationId)
          }
          val _tmpObjectVersion: String?
          if (_stmt.isNull(_columnIndexOfObjectVersion)) {
            _tmpObjectVersion = null
          } else {
            _tmpObjectVersion = _stmt.getText(_columnIndexOfObjectVersion)
          }
          val _tmpServerAssetId: String?
          if (_stmt.isNull(_columnIndexOfServerAssetId)) {
            _tmpServerAssetId = null
          } else {
            _tmpServerAssetId = _stmt.getText(_columnIndexOfServerAssetId)
          }
          val _tmpIngestJobId: String?
          if (_stmt.isNull(_columnIndexOfIngestJobId)) {
            _tmpIngestJobId = null
          } else {
            _tmpIngestJobId = _stmt.getText(_columnIndexOfIngestJobId)
          }
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          _item_1 =
              ProjectAssetUploadItemEntity(_tmpBatchId,_tmpLocalAssetId,_tmpSelectionOrder,_tmpDisplayName,_tmpMimeType,_tmpSha256,_tmpSizeBytes,_tmpStatus,_tmpUploadSessionId,_tmpCurrentGenerationId,_tmpObjectVersion,_tmpServerAssetId,_tmpIngestJobId,_tmpFailureCode)
          // Adding to the list held in the map is what the callers read back; the helper itself
          // returns nothing.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closing in finally releases the statement even when reading a row throws.
      _stmt.close()
    }
  }

  /**
   * The DAO needs no type converters because every column is bound and read as plain text or
   * integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
