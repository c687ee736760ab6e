/*
 * Stores album upload batches and their assets in two SQLite tables through Room, and reads each
 * batch back together with its asset rows. Writes go through two `INSERT OR REPLACE` adapters,
 * each run inside its own transaction. Every read runs in two passes over one prepared statement.
 * The first pass collects batch ids into a map of empty lists, one asset query per chunk of ids
 * fills those lists, and the statement is then reset and stepped again to build the results.
 * `replace` wraps the inherited logic in one transaction, and `observeLatest` re-runs its read
 * whenever either table changes.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AlbumUploadDao_Impl(
  __db: RoomDatabase,
) : AlbumUploadDao() {
  /**
   * Database that every adapter call, query and flow in this class runs against; it is set once in
   * the constructor and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Writes one batch row per call. `INSERT OR REPLACE` makes SQLite delete any existing row that
   * clashes on a uniqueness constraint before inserting, so re-putting a batch overwrites it
   * rather than failing.
   */
  private val __insertAdapterOfAlbumUploadBatchEntity: EntityInsertAdapter<AlbumUploadBatchEntity>

  /**
   * Writes asset rows with the same replace-on-conflict behaviour, keyed by whatever uniqueness
   * constraints `album_upload_assets` declares.
   */
  private val __insertAdapterOfAlbumUploadAssetEntity: EntityInsertAdapter<AlbumUploadAssetEntity>
  init {
    this.__db = __db
    // The thirteen bind positions below are 1-based and must follow the column list in
    // `createQuery` exactly. Adding, removing or reordering a column means changing both the SQL
    // and every index after it.
    this.__insertAdapterOfAlbumUploadBatchEntity = object : EntityInsertAdapter<AlbumUploadBatchEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `album_upload_batches` (`id`,`selection_id`,`origin`,`origin_id`,`policy_version`,`purposes_json`,`status`,`session_id`,`session_version`,`session_selection_attached`,`consent_grant_id`,`failure_code`,`created_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlbumUploadBatchEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.selectionId)
        statement.bindText(3, entity.origin)
        statement.bindText(4, entity.originId)
        statement.bindText(5, entity.policyVersion)
        statement.bindText(6, entity.purposesJson)
        statement.bindText(7, entity.status)
        // Each nullable field binds an explicit SQL NULL when absent, because binding text or a
        // long requires a non-null value.
        val _tmpSessionId: String? = entity.sessionId
        if (_tmpSessionId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSessionId)
        }
        val _tmpSessionVersion: Long? = entity.sessionVersion
        if (_tmpSessionVersion == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSessionVersion)
        }
        // The boolean is stored as integer 0 or 1. Readers treat any nonzero value as true, so a
        // stored 2 would also read back as true.
        val _tmp: Int = if (entity.sessionSelectionAttached) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpConsentGrantId: String? = entity.consentGrantId
        if (_tmpConsentGrantId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpConsentGrantId)
        }
        val _tmpFailureCode: String? = entity.failureCode
        if (_tmpFailureCode == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFailureCode)
        }
        // Creation time in epoch milliseconds. Every "latest" query orders on this column, with
        // `id` as the tie-breaker.
        statement.bindLong(13, entity.createdAtEpochMillis)
      }
    }
    // Fourteen placeholders. Positions 1 to 8 are non-null columns, and positions 9 to 14 are
    // nullable and bound with the same null check used for batches.
    this.__insertAdapterOfAlbumUploadAssetEntity = object : EntityInsertAdapter<AlbumUploadAssetEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `album_upload_assets` (`batch_id`,`local_asset_id`,`selection_order`,`display_name`,`mime_type`,`sha256`,`size_bytes`,`status`,`upload_session_id`,`current_generation_id`,`object_version`,`server_asset_id`,`ingest_job_id`,`failure_code`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlbumUploadAssetEntity) {
        statement.bindText(1, entity.batchId)
        statement.bindText(2, entity.localAssetId)
        // `selectionOrder` is an Int widened to Long for binding. The relation fetch narrows it
        // back with `toInt()`.
        statement.bindLong(3, entity.selectionOrder.toLong())
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.mimeType)
        statement.bindText(6, entity.sha256)
        statement.bindLong(7, entity.sizeBytes)
        statement.bindText(8, entity.status)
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
   * `performSuspending(db, false, true)` opens a writable connection and runs the insert inside a
   * transaction.
   */
  protected override suspend fun putBatch(entity: AlbumUploadBatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumUploadBatchEntity.insert(_connection, entity)
  }

  /**
   * Inserts the whole list inside one transaction, so an exception on any row rolls back every row
   * written by this call. An empty list writes nothing.
   */
  protected override suspend fun putAssets(entities: List<AlbumUploadAssetEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumUploadAssetEntity.insert(_connection, entities)
  }

  /**
   * Runs the inherited `replace` inside one transaction. Whatever writes it performs through this
   * DAO commit together or roll back together, and readers never see a half-replaced batch.
   */
  override suspend fun replace(batch: AlbumUploadBatchEntity, assets: List<AlbumUploadAssetEntity>) {
    performInTransactionSuspending(__db) {
      super@AlbumUploadDao_Impl.replace(batch, assets)
    }
  }

  /**
   * Returns the newest batch of each selection, but only when that newest batch has origin
   * `album_selection` and status `READY`. The read-only transaction keeps the batch query and the
   * asset fetch on one consistent snapshot.
   */
  public override suspend fun latestSelections(limit: Int): List<AlbumUploadBatchWithAssets> = performSuspending(__db, true, true) { _connection ->
    val _sql: String = """
        |
        |        SELECT b.* FROM album_upload_batches b
        |        WHERE NOT EXISTS (
        |            SELECT 1 FROM album_upload_batches newer
        |            WHERE newer.selection_id = b.selection_id
        |            AND (newer.created_at_epoch_ms > b.created_at_epoch_ms
        |              OR (newer.created_at_epoch_ms = b.created_at_epoch_ms AND newer.id > b.id))
        |        )
        |        AND b.origin = 'album_selection' AND b.status = 'READY'
        |        ORDER BY b.created_at_epoch_ms DESC, b.id DESC LIMIT ?
        |    
        """.trimMargin()
    // The statement is closed in `finally` on both success and exception.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // `limit` binds to the single `?` in `LIMIT`. In SQLite a limit of 0 yields an empty list,
      // and a negative limit means no upper bound.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Looks up each column by name in the `b.*` projection. This throws if the table lacks a
      // column the entity needs.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "origin_id")
      val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
      val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
      val _columnIndexOfSessionVersion: Int = getColumnIndexOrThrow(_stmt, "session_version")
      val _columnIndexOfSessionSelectionAttached: Int = getColumnIndexOrThrow(_stmt, "session_selection_attached")
      val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
      val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
      val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
      // Map from batch id to the asset list that will be attached to that batch. It is filled
      // first with empty lists and later by the relation fetch.
      val _collectionAssets: ArrayMap<String, MutableList<AlbumUploadAssetEntity>> = ArrayMap<String, MutableList<AlbumUploadAssetEntity>>()
      // First pass: steps through every result row only to collect ids. The asset query needs all
      // ids before any result object is built.
      while (_stmt.step()) {
        val _key: String = _stmt.getText(_columnIndexOfId)
        // Only adds an id once, so a repeated id keeps the same list object instead of getting a
        // fresh one.
        if (!_collectionAssets.containsKey(_key)) {
          _collectionAssets.put(_key, mutableListOf<AlbumUploadAssetEntity>())
        }
      }
      // Rewinds the statement to run again with the same bound `limit`. Without this, the second
      // pass would start at the end and return nothing.
      _stmt.reset()
      // Fills every list in the map with that batch's asset rows. Batches with no assets keep
      // their empty list.
      __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection, _collectionAssets)
      val _result: MutableList<AlbumUploadBatchWithAssets> = mutableListOf<AlbumUploadBatchWithAssets>()
      // Second pass over the same rows, now mapping each one into a batch entity paired with its
      // assets.
      while (_stmt.step()) {
        val _item: AlbumUploadBatchWithAssets
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSelectionId: String
        _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpOriginId: String
        _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
        val _tmpPolicyVersion: String
        _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
        val _tmpPurposesJson: String
        _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpSessionVersion: Long?
        if (_stmt.isNull(_columnIndexOfSessionVersion)) {
          _tmpSessionVersion = null
        } else {
          _tmpSessionVersion = _stmt.getLong(_columnIndexOfSessionVersion)
        }
        // Booleans come back as integers. The value is read as a long, narrowed to int, and any
        // nonzero value becomes true.
        val _tmpSessionSelectionAttached: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSessionSelectionAttached).toInt()
        _tmpSessionSelectionAttached = _tmp != 0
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
        val _tmpBatchEntity: AlbumUploadBatchEntity = AlbumUploadBatchEntity(_tmpId,_tmpSelectionId,_tmpOrigin,_tmpOriginId,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpSessionId,_tmpSessionVersion,_tmpSessionSelectionAttached,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
        val _tmpAssetsCollection: List<AlbumUploadAssetEntity>
        val _key_1: String
        _key_1 = _stmt.getText(_columnIndexOfId)
        // `getValue` throws if the key is missing. Every id read here was added to the map in the
        // first pass over the same statement, within the same transaction.
        _tmpAssetsCollection = _collectionAssets.getValue(_key_1)
        _item = AlbumUploadBatchWithAssets(_tmpBatchEntity,_tmpAssetsCollection)
        _result.add(_item)
      }
      // The list is ordered newest first, with ids descending on equal times, as the SQL `ORDER
      // BY` sets.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up one batch by exact id and returns null when no row matches. The same collect, fetch,
   * rewind and build sequence is used, with at most one row consumed.
   */
  public override suspend fun `get`(batchId: String): AlbumUploadBatchWithAssets? = performSuspending(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM album_upload_batches WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, batchId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "origin_id")
      val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
      val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
      val _columnIndexOfSessionVersion: Int = getColumnIndexOrThrow(_stmt, "session_version")
      val _columnIndexOfSessionSelectionAttached: Int = getColumnIndexOrThrow(_stmt, "session_selection_attached")
      val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
      val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
      val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
      // At most one key is expected here, so the relation fetch issues a single `IN (?)` query, or
      // none when no row matched.
      val _collectionAssets: ArrayMap<String, MutableList<AlbumUploadAssetEntity>> = ArrayMap<String, MutableList<AlbumUploadAssetEntity>>()
      while (_stmt.step()) {
        val _key: String = _stmt.getText(_columnIndexOfId)
        if (!_collectionAssets.containsKey(_key)) {
          _collectionAssets.put(_key, mutableListOf<AlbumUploadAssetEntity>())
        }
      }
      // Rewinds so the single `step` below re-reads the first row after the id-collection pass
      // consumed it.
      _stmt.reset()
      __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection, _collectionAssets)
      // Stays null when the statement yields no row on the second pass.
      val _result: AlbumUploadBatchWithAssets?
      if (_stmt.step()) {
        val _tmpBatchEntity: AlbumUploadBatchEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSelectionId: String
        _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpOriginId: String
        _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
        val _tmpPolicyVersion: String
        _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
        val _tmpPurposesJson: String
        _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpSessionVersion: Long?
        if (_stmt.isNull(_columnIndexOfSessionVersion)) {
          _tmpSessionVersion = null
        } else {
          _tmpSessionVersion = _stmt.getLong(_columnIndexOfSessionVersion)
        }
        val _tmpSessionSelectionAttached: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSessionSelectionAttached).toInt()
        _tmpSessionSelectionAttached = _tmp != 0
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
        _tmpBatchEntity = AlbumUploadBatchEntity(_tmpId,_tmpSelectionId,_tmpOrigin,_tmpOriginId,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpSessionId,_tmpSessionVersion,_tmpSessionSelectionAttached,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
        val _tmpAssetsCollection: List<AlbumUploadAssetEntity>
        val _key_1: String
        _key_1 = _stmt.getText(_columnIndexOfId)
        // Safe to call `getValue` here because this row's id was put into the map during the first
        // pass.
        _tmpAssetsCollection = _collectionAssets.getValue(_key_1)
        _result = AlbumUploadBatchWithAssets(_tmpBatchEntity,_tmpAssetsCollection)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Newest batch for one selection, by creation time and then by id for ties. Unlike
   * `latestSelections`, there is no origin or status filter, so a failed or queued batch can be
   * returned.
   */
  public override suspend fun getLatest(selectionId: String): AlbumUploadBatchWithAssets? = performSuspending(__db, true, true) { _connection ->
    val _sql: String = """
        |
        |        SELECT * FROM album_upload_batches
        |        WHERE selection_id = ?
        |        ORDER BY created_at_epoch_ms DESC, id DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The statement is closed in `finally` whether the mapping succeeds or throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, selectionId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
      val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
      val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "origin_id")
      val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
      val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
      val _columnIndexOfSessionVersion: Int = getColumnIndexOrThrow(_stmt, "session_version")
      val _columnIndexOfSessionSelectionAttached: Int = getColumnIndexOrThrow(_stmt, "session_selection_attached")
      val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
      val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
      val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
      // With `LIMIT 1` the map holds zero or one key, which decides whether the asset query runs
      // at all.
      val _collectionAssets: ArrayMap<String, MutableList<AlbumUploadAssetEntity>> = ArrayMap<String, MutableList<AlbumUploadAssetEntity>>()
      while (_stmt.step()) {
        val _key: String = _stmt.getText(_columnIndexOfId)
        if (!_collectionAssets.containsKey(_key)) {
          _collectionAssets.put(_key, mutableListOf<AlbumUploadAssetEntity>())
        }
      }
      // Rewinds so the row counted in the first pass can be read again below.
      _stmt.reset()
      __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection, _collectionAssets)
      val _result: AlbumUploadBatchWithAssets?
      if (_stmt.step()) {
        val _tmpBatchEntity: AlbumUploadBatchEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpSelectionId: String
        _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
        val _tmpOrigin: String
        _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
        val _tmpOriginId: String
        _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
        val _tmpPolicyVersion: String
        _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
        val _tmpPurposesJson: String
        _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSessionId: String?
        if (_stmt.isNull(_columnIndexOfSessionId)) {
          _tmpSessionId = null
        } else {
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        }
        val _tmpSessionVersion: Long?
        if (_stmt.isNull(_columnIndexOfSessionVersion)) {
          _tmpSessionVersion = null
        } else {
          _tmpSessionVersion = _stmt.getLong(_columnIndexOfSessionVersion)
        }
        val _tmpSessionSelectionAttached: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfSessionSelectionAttached).toInt()
        _tmpSessionSelectionAttached = _tmp != 0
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
        _tmpBatchEntity = AlbumUploadBatchEntity(_tmpId,_tmpSelectionId,_tmpOrigin,_tmpOriginId,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpSessionId,_tmpSessionVersion,_tmpSessionSelectionAttached,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
        val _tmpAssetsCollection: List<AlbumUploadAssetEntity>
        val _key_1: String
        _key_1 = _stmt.getText(_columnIndexOfId)
        _tmpAssetsCollection = _collectionAssets.getValue(_key_1)
        _result = AlbumUploadBatchWithAssets(_tmpBatchEntity,_tmpAssetsCollection)
      } else {
        // Null means the selection has no batch rows at all.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same query as `getLatest`, exposed as a Flow that emits the newest batch or null each time it
   * runs.
   */
  public override fun observeLatest(selectionId: String): Flow<AlbumUploadBatchWithAssets?> {
    val _sql: String = """
        |
        |        SELECT * FROM album_upload_batches
        |        WHERE selection_id = ?
        |        ORDER BY created_at_epoch_ms DESC, id DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // Lists both tables so that a write to either one, including a change to only the assets,
    // re-runs the query and emits a fresh value. The `true` argument runs each re-query inside a
    // transaction.
    return createFlow(__db, true, arrayOf("album_upload_assets", "album_upload_batches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, selectionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSelectionId: Int = getColumnIndexOrThrow(_stmt, "selection_id")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "origin_id")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policy_version")
        val _columnIndexOfPurposesJson: Int = getColumnIndexOrThrow(_stmt, "purposes_json")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfSessionVersion: Int = getColumnIndexOrThrow(_stmt, "session_version")
        val _columnIndexOfSessionSelectionAttached: Int = getColumnIndexOrThrow(_stmt, "session_selection_attached")
        val _columnIndexOfConsentGrantId: Int = getColumnIndexOrThrow(_stmt, "consent_grant_id")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        // A new map is built on every re-run, so one emission never shares asset lists with
        // another.
        val _collectionAssets: ArrayMap<String, MutableList<AlbumUploadAssetEntity>> = ArrayMap<String, MutableList<AlbumUploadAssetEntity>>()
        while (_stmt.step()) {
          val _key: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAssets.containsKey(_key)) {
            _collectionAssets.put(_key, mutableListOf<AlbumUploadAssetEntity>())
          }
        }
        // Rewinds after the id-collection pass so the row can be mapped below.
        _stmt.reset()
        __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection, _collectionAssets)
        val _result: AlbumUploadBatchWithAssets?
        if (_stmt.step()) {
          val _tmpBatchEntity: AlbumUploadBatchEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSelectionId: String
          _tmpSelectionId = _stmt.getText(_columnIndexOfSelectionId)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpOriginId: String
          _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
          val _tmpPolicyVersion: String
          _tmpPolicyVersion = _stmt.getText(_columnIndexOfPolicyVersion)
          val _tmpPurposesJson: String
          _tmpPurposesJson = _stmt.getText(_columnIndexOfPurposesJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpSessionVersion: Long?
          if (_stmt.isNull(_columnIndexOfSessionVersion)) {
            _tmpSessionVersion = null
          } else {
            _tmpSessionVersion = _stmt.getLong(_columnIndexOfSessionVersion)
          }
          val _tmpSessionSelectionAttached: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSessionSelectionAttached).toInt()
          _tmpSessionSelectionAttached = _tmp != 0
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
          _tmpBatchEntity = AlbumUploadBatchEntity(_tmpId,_tmpSelectionId,_tmpOrigin,_tmpOriginId,_tmpPolicyVersion,_tmpPurposesJson,_tmpStatus,_tmpSessionId,_tmpSessionVersion,_tmpSessionSelectionAttached,_tmpConsentGrantId,_tmpFailureCode,_tmpCreatedAtEpochMillis)
          val _tmpAssetsCollection: List<AlbumUploadAssetEntity>
          val _key_1: String
          _key_1 = _stmt.getText(_columnIndexOfId)
          _tmpAssetsCollection = _collectionAssets.getValue(_key_1)
          _result = AlbumUploadBatchWithAssets(_tmpBatchEntity,_tmpAssetsCollection)
        } else {
          // Emitted when the selection currently has no batch, including after its batches are
          // deleted.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ids of batches still in `QUEUED` or `PROCESSING`, oldest first, with ties broken by ascending
   * id. It runs read-only and without a transaction because it is a single query with no relation
   * fetch.
   */
  public override suspend fun recoverableBatchIds(): List<String> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT id FROM album_upload_batches
        |        WHERE status IN ('QUEUED', 'PROCESSING')
        |        ORDER BY created_at_epoch_ms, id
        |        
        """.trimMargin()
    // The statement is closed in `finally` even if reading a row throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<String> = mutableListOf<String>()
      while (_stmt.step()) {
        val _item: String
        // Column 0 is `id`, the only column selected. An empty table yields an empty list.
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every asset row belonging to one batch inside a write transaction. A batch with no
   * assets is simply a no-op.
   */
  protected override suspend fun deleteAssets(batchId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM album_upload_assets WHERE batch_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The batch id binds to the single `?` placeholder.
      _stmt.bindText(_argIndex, batchId)
      // One `step` executes the DELETE. Its boolean result is ignored because a DELETE returns no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Loads asset rows for every batch id key in `_map` and appends each row to the list stored
   * under its `batch_id`. Nothing is returned; callers read the filled lists back from the same
   * map.
   */
  private fun __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<AlbumUploadAssetEntity>>) {
    // An empty map would produce `IN ()`, so the method returns before building any SQL.
    if (_map.isEmpty()) {
      return
    }
    // Fetch in chunks to stay under SQLite's bind-argument limit
    if (_map.size > 999) {
      // Splits the keys into smaller maps and recurses on each chunk. Each chunk holds the same
      // list objects, so rows still land in the caller's lists.
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipalbumUploadAssetsAsmeQuanebexColorprism2CreationCoreUploadAlbumUploadAssetEntity(_connection, _tmpMap)
      }
      // Returns so the chunked path does not fall through into one oversized query.
      return
    }
    // The projection lists columns in a fixed order, which the hard-coded indices below depend on.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `batch_id`,`local_asset_id`,`selection_order`,`display_name`,`mime_type`,`sha256`,`size_bytes`,`status`,`upload_session_id`,`current_generation_id`,`object_version`,`server_asset_id`,`ingest_job_id`,`failure_code` FROM `album_upload_assets` WHERE `batch_id` IN (")
    val _inputSize: Int = _map.size
    // Appends one `?` per key, separated by commas. For example, three keys give `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds keys in map iteration order starting at index 1. The count matches the placeholders
    // because both come from `_map.size`.
    for (_item: String in _map.keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // If no `batch_id` column is found, the method returns with every list left as it was. The
      // `finally` block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "batch_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // Indices 0 to 13 match the SELECT list above by position, not by name.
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
      // There is no ORDER BY, so rows are appended in whatever order SQLite returns them. Each
      // item carries `selectionOrder` if callers need a defined order.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Looks up the list for this row's batch. Rows whose key is not in the map are skipped.
        val _tmpRelation: MutableList<AlbumUploadAssetEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: AlbumUploadAssetEntity
          val _tmpBatchId: String
          _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          val _tmpLocalAssetId: String
          _tmpLocalAssetId = _stmt.getText(_columnIndexOfLocalAssetId)
          val _tmpSelectionOrder: Int
          // Stored as a long and narrowed to Int, the reverse of the widening done on insert.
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
          _item_1 = AlbumUploadAssetEntity(_tmpBatchId,_tmpLocalAssetId,_tmpSelectionOrder,_tmpDisplayName,_tmpMimeType,_tmpSha256,_tmpSizeBytes,_tmpStatus,_tmpUploadSessionId,_tmpCurrentGenerationId,_tmpObjectVersion,_tmpServerAssetId,_tmpIngestJobId,_tmpFailureCode)
          // Appending to the shared list object is how the result reaches the caller's map.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closes the IN query's statement on the normal path, the early return and exceptions.
      _stmt.close()
    }
  }

  /**
   * Room asks this for the type converters the DAO needs. None are needed here, because every
   * column maps directly to text, an integer, or a boolean stored as an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
