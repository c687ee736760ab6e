/*
 * Stores and moves rows of the creation_outbox table, a queue of commands that each carry a
 * method, a relative path, a JSON body and an idempotency key, through a status lifecycle kept as
 * plain strings in the status column. A row enters through insert, is taken by a worker with
 * claimAvailable (reached through the base class's claim), and is then finished by complete,
 * retry, needsUserAction or pauseClaimForIdentity; each of these matches only when the row is
 * IN_FLIGHT and lease_owner equals the calling worker. pauseForIdentity and
 * resumePausedAfterIdentity move whole groups of rows in and out of PAUSED_IDENTITY. Reads are
 * either one-shot suspending lookups or Flows that run their query again after any write to
 * creation_outbox.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements the abstract CreationOutboxDao against one RoomDatabase. Each method opens its own
 * connection scope through performSuspending or createFlow and prepares and closes its statement
 * inside that scope, so no statement or connection is kept between calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class CreationOutboxDao_Impl(
  private val __db: RoomDatabase,
) : CreationOutboxDao() {
  /**
   * Holds the single insert adapter that insert reuses. The adapter pairs the SQL text from
   * createQuery with bind, which fills that SQL's placeholders from one entity.
   */
  private val __insertAdapterOfOutboxCommandEntity: EntityInsertAdapter<OutboxCommandEntity> = object : EntityInsertAdapter<OutboxCommandEntity>() {
    // OR ABORT makes any constraint conflict, such as a repeated id, fail the statement and throw
    // out of insert instead of replacing or skipping the row. The sixteen placeholders match bind
    // indexes 1 to 16 in this column order, so adding or moving a column here means changing bind
    // to match.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `creation_outbox` (`id`,`method`,`relative_path`,`json_body`,`idempotency_key`,`client_operation_id`,`status`,`attempt_count`,`next_attempt_at_epoch_ms`,`lease_owner`,`lease_expires_at_epoch_ms`,`last_failure_code`,`response_status`,`response_json`,`created_at_epoch_ms`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder indexes start at 1. Non-null properties are bound as they are. Each nullable
    // property is read once into a local and bound as SQL NULL when absent, so the column stores
    // NULL and the isNull checks in the readers below see it as absent.
    protected override fun bind(statement: SQLiteStatement, entity: OutboxCommandEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.method)
      statement.bindText(3, entity.relativePath)
      statement.bindText(4, entity.jsonBody)
      statement.bindText(5, entity.idempotencyKey)
      // A row stored with a NULL client_operation_id is never returned by getByClientOperationId,
      // observeByClientOperationId or either observeLatest query, since those compare this column
      // with = or require IS NOT NULL.
      val _tmpClientOperationId: String? = entity.clientOperationId
      if (_tmpClientOperationId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpClientOperationId)
      }
      statement.bindText(7, entity.status)
      // The Int attempt count is widened to Long because SQLiteStatement binds integers as 64-bit
      // values; the readers narrow it back with toInt().
      statement.bindLong(8, entity.attemptCount.toLong())
      // A NULL next attempt time means claimAvailable treats the row as due at once, whatever the
      // current time.
      val _tmpNextAttemptAtEpochMs: Long? = entity.nextAttemptAtEpochMs
      if (_tmpNextAttemptAtEpochMs == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpNextAttemptAtEpochMs)
      }
      val _tmpLeaseOwner: String? = entity.leaseOwner
      if (_tmpLeaseOwner == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpLeaseOwner)
      }
      // An IN_FLIGHT row whose lease expiry is NULL can be claimed by any worker, because
      // claimAvailable accepts lease_expires_at_epoch_ms IS NULL as an expired lease.
      val _tmpLeaseExpiresAtEpochMs: Long? = entity.leaseExpiresAtEpochMs
      if (_tmpLeaseExpiresAtEpochMs == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpLeaseExpiresAtEpochMs)
      }
      val _tmpLastFailureCode: String? = entity.lastFailureCode
      if (_tmpLastFailureCode == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpLastFailureCode)
      }
      // The HTTP-like status code is stored as an integer column; a null Int becomes SQL NULL
      // rather than 0.
      val _tmpResponseStatus: Int? = entity.responseStatus
      if (_tmpResponseStatus == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpResponseStatus.toLong())
      }
      val _tmpResponseJson: String? = entity.responseJson
      if (_tmpResponseJson == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpResponseJson)
      }
      // created_at_epoch_ms is the first sort key for all, observePending, recoverableCommandIds,
      // pausedIdentityCommandIds and both observeLatest queries, with id breaking ties.
      statement.bindLong(15, entity.createdAtEpochMs)
      statement.bindLong(16, entity.updatedAtEpochMs)
    }
  }

  /**
   * Runs on a writable connection inside its own transaction, so the row is either fully written
   * or not at all; a constraint failure from OR ABORT comes out of this suspend call as an
   * exception.
   */
  public override suspend fun insert(entity: OutboxCommandEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxCommandEntity.insert(_connection, entity)
  }

  /**
   * Wraps the base class's claim in one transaction, so every query that logic issues through this
   * DAO joins it and all of them commit or roll back together. The four arguments are passed
   * through unchanged.
   */
  public override suspend fun claim(
    commandId: String,
    workerId: String,
    nowEpochMillis: Long,
    leaseExpiresAtEpochMillis: Long,
  ): OutboxCommandEntity? = performInTransactionSuspending(__db) {
    // Calls the superclass body rather than this override, which would recurse; this override only
    // adds the transaction around it.
    super@CreationOutboxDao_Impl.claim(commandId, workerId, nowEpochMillis, leaseExpiresAtEpochMillis)
  }

  /**
   * Uses the same transaction wrapper as claim, so the base logic's reads and writes commit or
   * roll back together; the returned id list comes from that logic.
   */
  public override suspend fun resumeAfterIdentity(nowEpochMillis: Long): List<String> = performInTransactionSuspending(__db) {
    super@CreationOutboxDao_Impl.resumeAfterIdentity(nowEpochMillis)
  }

  /**
   * Looks up one row by id on a read-only connection with no transaction, and returns null when no
   * row matches.
   */
  public override suspend fun get(id: String): OutboxCommandEntity? {
    val _sql: String = "SELECT * FROM creation_outbox WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column positions are looked up by name once per call, before any row is read.
        // getColumnIndexOrThrow throws if the result has no such column, so renaming a table
        // column without changing these strings fails here instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        // step is called only once, so at most the first result row is mapped and any further rows
        // are ignored.
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          // Each nullable column is tested with isNull before it is read, because getText or
          // getLong on a NULL cell would not give Kotlin null.
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          // toInt keeps only the low 32 bits of the stored Long; for example a stored 2147483648
          // would come back as -2147483648.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            // Narrowed from Long to Int in the same way as the attempt count, matching how bind
            // widened it.
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          // Arguments are positional and must follow the parameter order of OutboxCommandEntity's
          // constructor, which is also the column order the insert adapter uses.
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        // The block's last expression becomes performSuspending's return value; null here means no
        // row had that id.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row whose client_operation_id equals the argument, or null when none does. The
   * query has no ORDER BY, so if several rows held the same value, the row mapped would be
   * whichever SQLite returns first.
   */
  public override suspend fun getByClientOperationId(clientOperationId: String): OutboxCommandEntity? {
    val _sql: String = "SELECT * FROM creation_outbox WHERE client_operation_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only one placeholder, so index 1 is the only binding; the parameter is non-null, so this
        // can never look for rows with a NULL value.
        _stmt.bindText(_argIndex, clientOperationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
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
   * Returns a Flow instead of suspending. createFlow runs the query when collected and again each
   * time Room's invalidation tracker reports a write to creation_outbox, including writes to
   * unrelated rows, and emits null while no row matches.
   */
  public override fun observeByClientOperationId(clientOperationId: String): Flow<OutboxCommandEntity?> {
    val _sql: String = "SELECT * FROM creation_outbox WHERE client_operation_id = ?"
    // The array lists the tables whose changes make the Flow run again; a query that read another
    // table would need that table added here to stay current.
    return createFlow(__db, false, arrayOf("creation_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientOperationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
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
   * Emits the newest POST row whose relative_path equals the argument exactly and that has a
   * client operation id, or null if none. Newest means highest created_at_epoch_ms, then greatest
   * id compared as text; two rows created at 1000 with ids "a" and "b" give the "b" row.
   */
  public override fun observeLatestByRelativePath(relativePath: String): Flow<OutboxCommandEntity?> {
    // The method is compared with the literal 'POST', which is case-sensitive in SQLite, so a row
    // stored with method "post" is never matched.
    val _sql: String = """
        SELECT * FROM creation_outbox
        WHERE method = 'POST'
          AND relative_path = ?
          AND client_operation_id IS NOT NULL
        ORDER BY created_at_epoch_ms DESC, id DESC
        LIMIT 1
        """
    return createFlow(__db, false, arrayOf("creation_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The path is compared with =, so it must match exactly, including any leading or trailing
        // slash.
        _stmt.bindText(_argIndex, relativePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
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
   * Latest POST with a client operation id whose path is relativePath itself or lies beneath it.
   * The same value is bound to every placeholder.
   */
  public override fun observeLatestByRelativePathPrefix(relativePath: String): Flow<OutboxCommandEntity?> {
    // The appended '/' keeps the match on a path boundary. For "a/b" it matches "a/b" and "a/b/c"
    // but not "a/bc". The prefix is compared literally and case-sensitively.
    val _sql: String = """
        SELECT * FROM creation_outbox
        WHERE method = 'POST'
          AND (relative_path = ? OR substr(relative_path, 1, length(?) + 1) = ? || '/')
          AND client_operation_id IS NOT NULL
        ORDER BY created_at_epoch_ms DESC, id DESC
        LIMIT 1
        """
    // Changes to any row of the table make this prefix query run again, the same as the
    // exact-match version.
    return createFlow(__db, false, arrayOf("creation_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is the exact-match test, the second feeds length() to size the
        // substr, and the third is the prefix that gets the '/' appended. For "x", length is 1,
        // substr takes 2 characters and compares them with "x/". An empty argument gives length 0
        // and a 1-character substr compared with "/", so it matches rows whose path starts with a
        // slash and rows whose path is empty.
        _stmt.bindText(_argIndex, relativePath)
        _argIndex = 2
        _stmt.bindText(_argIndex, relativePath)
        _argIndex = 3
        _stmt.bindText(_argIndex, relativePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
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
   * Looks up a row by idempotency_key and returns null when none matches; like the other
   * single-row reads it steps once and has no ORDER BY.
   */
  public override suspend fun getByIdempotencyKey(idempotencyKey: String): OutboxCommandEntity? {
    val _sql: String = "SELECT * FROM creation_outbox WHERE idempotency_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as text and compared with =, so the match is exact and case-sensitive.
        _stmt.bindText(_argIndex, idempotencyKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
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
   * Returns every row in any status, oldest created first with id breaking ties; an empty table
   * gives an empty list, not null.
   */
  public override suspend fun all(): List<OutboxCommandEntity> {
    val _sql: String = "SELECT * FROM creation_outbox ORDER BY created_at_epoch_ms, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        // Unlike the single-row reads, this loops over step until it returns false, adding one
        // entity per result row.
        val _result: MutableList<OutboxCommandEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxCommandEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row whose status is anything but COMPLETED, so NEEDS_USER_ACTION and
   * PAUSED_IDENTITY rows are listed as well as the ones a worker could claim. An empty table or
   * one where everything is completed gives an empty list.
   */
  public override fun observePending(): Flow<List<OutboxCommandEntity>> {
    val _sql: String = """
        SELECT * FROM creation_outbox
        WHERE status != 'COMPLETED'
        ORDER BY created_at_epoch_ms, id
        """
    // The whole list is read and emitted again after any write to creation_outbox, so its cost
    // grows with the number of rows that are not completed.
    return createFlow(__db, false, arrayOf("creation_outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relative_path")
        val _columnIndexOfJsonBody: Int = getColumnIndexOrThrow(_stmt, "json_body")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfClientOperationId: Int = getColumnIndexOrThrow(_stmt, "client_operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "next_attempt_at_epoch_ms")
        val _columnIndexOfLeaseOwner: Int = getColumnIndexOrThrow(_stmt, "lease_owner")
        val _columnIndexOfLeaseExpiresAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "lease_expires_at_epoch_ms")
        val _columnIndexOfLastFailureCode: Int = getColumnIndexOrThrow(_stmt, "last_failure_code")
        val _columnIndexOfResponseStatus: Int = getColumnIndexOrThrow(_stmt, "response_status")
        val _columnIndexOfResponseJson: Int = getColumnIndexOrThrow(_stmt, "response_json")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MutableList<OutboxCommandEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxCommandEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMethod: String
          _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpJsonBody: String
          _tmpJsonBody = _stmt.getText(_columnIndexOfJsonBody)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpClientOperationId: String?
          if (_stmt.isNull(_columnIndexOfClientOperationId)) {
            _tmpClientOperationId = null
          } else {
            _tmpClientOperationId = _stmt.getText(_columnIndexOfClientOperationId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfNextAttemptAtEpochMs)) {
            _tmpNextAttemptAtEpochMs = null
          } else {
            _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          }
          val _tmpLeaseOwner: String?
          if (_stmt.isNull(_columnIndexOfLeaseOwner)) {
            _tmpLeaseOwner = null
          } else {
            _tmpLeaseOwner = _stmt.getText(_columnIndexOfLeaseOwner)
          }
          val _tmpLeaseExpiresAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLeaseExpiresAtEpochMs)) {
            _tmpLeaseExpiresAtEpochMs = null
          } else {
            _tmpLeaseExpiresAtEpochMs = _stmt.getLong(_columnIndexOfLeaseExpiresAtEpochMs)
          }
          val _tmpLastFailureCode: String?
          if (_stmt.isNull(_columnIndexOfLastFailureCode)) {
            _tmpLastFailureCode = null
          } else {
            _tmpLastFailureCode = _stmt.getText(_columnIndexOfLastFailureCode)
          }
          val _tmpResponseStatus: Int?
          if (_stmt.isNull(_columnIndexOfResponseStatus)) {
            _tmpResponseStatus = null
          } else {
            _tmpResponseStatus = _stmt.getLong(_columnIndexOfResponseStatus).toInt()
          }
          val _tmpResponseJson: String?
          if (_stmt.isNull(_columnIndexOfResponseJson)) {
            _tmpResponseJson = null
          } else {
            _tmpResponseJson = _stmt.getText(_columnIndexOfResponseJson)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item = OutboxCommandEntity(_tmpId,_tmpMethod,_tmpRelativePath,_tmpJsonBody,_tmpIdempotencyKey,_tmpClientOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpLeaseOwner,_tmpLeaseExpiresAtEpochMs,_tmpLastFailureCode,_tmpResponseStatus,_tmpResponseJson,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the ids of rows in the three statuses claimAvailable accepts, oldest first. IN_FLIGHT
   * rows are listed even while their lease is still valid, and waiting rows even before their next
   * attempt time, so claimAvailable may still return 0 for an id from this list.
   */
  public override suspend fun recoverableCommandIds(): List<String> {
    val _sql: String = """
        SELECT id FROM creation_outbox
        WHERE status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT')
        ORDER BY created_at_epoch_ms, id
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only the id is selected, so it is read from column 0 directly without a name lookup.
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
   * Declared protected, so only this class and its base can call it; it lists ids of rows in
   * PAUSED_IDENTITY, oldest first.
   */
  protected override suspend fun pausedIdentityCommandIds(): List<String> {
    val _sql: String = """
        SELECT id FROM creation_outbox
        WHERE status = 'PAUSED_IDENTITY'
        ORDER BY created_at_epoch_ms, id
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Returns the number of rows this UPDATE changed, read with getTotalChangedRows: 1 when the row
   * was taken and 0 when it is missing, in another status, not yet due, or held under an unexpired
   * lease. For example, a QUEUED row due at 5000 gives 0 at now 4000 and 1 at now 5000. An
   * IN_FLIGHT row leased until 9000 gives 0 at now 8000, even to the worker that already holds it,
   * since lease_owner is not checked, and at 9000 any worker takes it over.
   */
  protected override suspend fun claimAvailable(
    commandId: String,
    workerId: String,
    nowEpochMillis: Long,
    leaseExpiresAtEpochMillis: Long,
  ): Int {
    // The status, due-time and lease checks and the write happen in one UPDATE statement, and
    // SQLite runs writes one after another, so when two workers race for a row the second sees
    // IN_FLIGHT with the new lease and changes nothing. The new lease only protects the row if
    // leaseExpiresAtEpochMillis is later than now; otherwise another worker can take it at once.
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'IN_FLIGHT',
            lease_owner = ?,
            lease_expires_at_epoch_ms = ?,
            updated_at_epoch_ms = ?
        WHERE id = ?
          AND status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT')
          AND (next_attempt_at_epoch_ms IS NULL OR next_attempt_at_epoch_ms <= ?)
          AND (
              status != 'IN_FLIGHT'
              OR lease_expires_at_epoch_ms IS NULL
              OR lease_expires_at_epoch_ms <= ?
          )
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bindings follow the order of the placeholders in the SQL, SET values first and then
        // WHERE values; nowEpochMillis fills three of them: updated_at, the due-time check and the
        // lease-expiry check.
        _stmt.bindText(_argIndex, workerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, leaseExpiresAtEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 6
        _stmt.bindLong(_argIndex, nowEpochMillis)
        // step runs the UPDATE; it returns no rows, so its result is not used.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the row COMPLETED, stores the response and clears the lease, the schedule and the last
   * failure code. It changes the row only if the row is IN_FLIGHT and leased to workerId, and
   * returns 0 otherwise, for example after another worker took over an expired lease or after
   * pauseForIdentity. The lease expiry time is not checked, so a worker whose lease has run out
   * but was not taken over still gets 1.
   */
  public override suspend fun complete(
    commandId: String,
    workerId: String,
    responseStatus: Int,
    responseJson: String,
    nowEpochMillis: Long,
  ): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'COMPLETED',
            lease_owner = NULL,
            lease_expires_at_epoch_ms = NULL,
            next_attempt_at_epoch_ms = NULL,
            last_failure_code = NULL,
            response_status = ?,
            response_json = ?,
            updated_at_epoch_ms = ?
        WHERE id = ? AND status = 'IN_FLIGHT' AND lease_owner = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders bind in SQL order: response status, response JSON, the update time, then
        // the two WHERE values, command id and worker id.
        _stmt.bindLong(_argIndex, responseStatus.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, responseJson)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 5
        _stmt.bindText(_argIndex, workerId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts the row back in the queue as WAITING_RETRY and raises attempt_count by one in SQL, for
   * example from 2 to 3. The row can be claimed again once now reaches nextAttemptAtEpochMillis.
   * The same owner and IN_FLIGHT guard as complete applies, and the response columns are left
   * unchanged, so values from an earlier write stay.
   */
  public override suspend fun retry(
    commandId: String,
    workerId: String,
    failureCode: String,
    nextAttemptAtEpochMillis: Long,
    nowEpochMillis: Long,
  ): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'WAITING_RETRY',
            attempt_count = attempt_count + 1,
            next_attempt_at_epoch_ms = ?,
            lease_owner = NULL,
            lease_expires_at_epoch_ms = NULL,
            last_failure_code = ?,
            updated_at_epoch_ms = ?
        WHERE id = ? AND status = 'IN_FLIGHT' AND lease_owner = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The next attempt time is bound first because its placeholder comes before the failure
        // code in the SET list.
        _stmt.bindLong(_argIndex, nextAttemptAtEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 4
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 5
        _stmt.bindText(_argIndex, workerId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves the row to NEEDS_USER_ACTION, a status that claimAvailable, recoverableCommandIds and
   * pauseForIdentity never match, so no worker picks it up again, while observePending keeps
   * showing it. The attempt is still counted, the schedule and lease are cleared, and the failing
   * response is stored; the owner guard matches complete.
   */
  public override suspend fun needsUserAction(
    commandId: String,
    workerId: String,
    failureCode: String,
    responseStatus: Int,
    responseJson: String,
    nowEpochMillis: Long,
  ): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'NEEDS_USER_ACTION',
            attempt_count = attempt_count + 1,
            next_attempt_at_epoch_ms = NULL,
            lease_owner = NULL,
            lease_expires_at_epoch_ms = NULL,
            last_failure_code = ?,
            response_status = ?,
            response_json = ?,
            updated_at_epoch_ms = ?
        WHERE id = ? AND status = 'IN_FLIGHT' AND lease_owner = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Six placeholders in SQL order: failure code, response status, response JSON, the update
        // time, command id and worker id.
        _stmt.bindText(_argIndex, failureCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, responseStatus.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, responseJson)
        _argIndex = 4
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 5
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 6
        _stmt.bindText(_argIndex, workerId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Releases the caller's own lease and moves the row to PAUSED_IDENTITY without counting an
   * attempt or changing next_attempt_at_epoch_ms. It returns 0 if the row is no longer IN_FLIGHT
   * under workerId.
   */
  public override suspend fun pauseClaimForIdentity(
    commandId: String,
    workerId: String,
    nowEpochMillis: Long,
  ): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'PAUSED_IDENTITY',
            lease_owner = NULL,
            lease_expires_at_epoch_ms = NULL,
            updated_at_epoch_ms = ?
        WHERE id = ? AND status = 'IN_FLIGHT' AND lease_owner = ?
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 3
        _stmt.bindText(_argIndex, workerId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pauses every row in QUEUED, WAITING_RETRY or IN_FLIGHT, with no lease check, and returns how
   * many it changed; three queued, one in flight and two completed rows give 4. A worker whose
   * IN_FLIGHT row was paused here then gets 0 from complete, retry, needsUserAction and
   * pauseClaimForIdentity, because the status is no longer IN_FLIGHT.
   */
  public override suspend fun pauseForIdentity(nowEpochMillis: Long): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'PAUSED_IDENTITY',
            lease_owner = NULL,
            lease_expires_at_epoch_ms = NULL,
            updated_at_epoch_ms = ?
        WHERE status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT')
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the update time; the status filter is written into the SQL.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Protected, like pausedIdentityCommandIds. It moves every PAUSED_IDENTITY row to QUEUED and
   * clears next_attempt_at_epoch_ms, so claimAvailable accepts each of them at once, and returns
   * the number of rows moved. attempt_count, last_failure_code and the response columns stay as
   * they were.
   */
  protected override suspend fun resumePausedAfterIdentity(nowEpochMillis: Long): Int {
    val _sql: String = """
        UPDATE creation_outbox
        SET status = 'QUEUED',
            next_attempt_at_epoch_ms = NULL,
            updated_at_epoch_ms = ?
        WHERE status = 'PAUSED_IDENTITY'
        """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed because every entity property is a String, Int or Long that
   * binds directly to a text or integer column.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
