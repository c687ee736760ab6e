package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the outbox. Every state change after a claim is guarded by status 'inflight' and
 * the claiming worker, and returns the number of rows changed.
 */
@Dao
abstract class CreationOutboxDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insert(entity: OutboxCommandEntity)

    /**
     * An 'inflight' row can be claimed again once its lease has expired. Each claim increments
     * attempts, so attempts counts claims, not failures.
     */
    @Query("UPDATE creation_outbox SET status = 'inflight', attempts = attempts + 1, claimed_by = :workerId, lease_expires_at = :leaseExpiresAtEpochMillis, claimed_at = :nowEpochMillis, updated_at = :nowEpochMillis WHERE id = :commandId AND status IN ('pending', 'retry_wait', 'inflight') AND (available_at IS NULL OR available_at <= :nowEpochMillis) AND (claimed_by IS NULL OR lease_expires_at IS NULL OR lease_expires_at <= :nowEpochMillis)")
    protected abstract suspend fun claimAvailable(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseExpiresAtEpochMillis: Long,
    ): Int

    /**
     * The claim and the read run in one transaction, so the returned row is the state this claim
     * wrote.
     */
    @Transaction
    open suspend fun claim(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseExpiresAtEpochMillis: Long,
    ): OutboxCommandEntity? {
        // Zero rows changed means the command is missing, not yet available, finished or leased by
        // another worker.
        if (claimAvailable(commandId, workerId, nowEpochMillis, leaseExpiresAtEpochMillis) != 1) return null
        return get(commandId)
    }

    /**
     * A result of 0 means this worker no longer holds the claim, for example because its lease
     * expired and another worker reclaimed the row.
     */
    @Query("UPDATE creation_outbox SET status = 'succeeded', available_at = NULL, last_failure_code = NULL, lease_expires_at = NULL, claimed_by = NULL, claimed_at = NULL, response_status = :responseStatus, response_json = :responseJson, updated_at = :nowEpochMillis WHERE id = :commandId AND status = 'inflight' AND claimed_by = :workerId")
    abstract suspend fun complete(
        commandId: String,
        workerId: String,
        responseStatus: Int,
        responseJson: String?,
        nowEpochMillis: Long,
    ): Int

    @Query("UPDATE creation_outbox SET status = 'needs_user_action', last_failure_code = :failureCode, response_status = :responseStatus, response_json = :responseJson, updated_at = :nowEpochMillis WHERE id = :commandId AND status = 'inflight' AND claimed_by = :workerId")
    abstract suspend fun needsUserAction(
        commandId: String,
        workerId: String,
        failureCode: String,
        responseStatus: Int,
        responseJson: String?,
        nowEpochMillis: Long,
    ): Int

    /**
     * Attempts were already incremented by the claim. With max_attempts 3, a failure on the third
     * claim gives 'failed' instead of 'retry_wait'.
     */
    @Query("UPDATE creation_outbox SET status = CASE WHEN attempts >= max_attempts THEN 'failed' ELSE 'retry_wait' END, available_at = :nextAttemptAtEpochMillis, last_failure_code = :failureCode, lease_expires_at = NULL, claimed_by = NULL, claimed_at = NULL, updated_at = :nowEpochMillis WHERE id = :commandId AND status = 'inflight' AND claimed_by = :workerId")
    abstract suspend fun retry(
        commandId: String,
        workerId: String,
        failureCode: String,
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Int

    @Query("SELECT id FROM creation_outbox WHERE client_operation_id IS NULL AND status = 'paused_for_identity' ORDER BY created_at ASC, id ASC")
    protected abstract suspend fun pausedIdentityCommandIds(): List<String>

    @Query("UPDATE creation_outbox SET status = 'pending', updated_at = :nowEpochMillis WHERE client_operation_id IS NULL AND status = 'paused_for_identity'")
    protected abstract suspend fun resumePausedAfterIdentity(nowEpochMillis: Long): Int

    /**
     * The ids are read and the rows resumed in one transaction, so the returned list matches the
     * rows set to 'pending'.
     */
    @Transaction
    open suspend fun resumeAfterIdentity(nowEpochMillis: Long): List<String> {
        val ids = pausedIdentityCommandIds()
        if (ids.isEmpty()) return emptyList()
        resumePausedAfterIdentity(nowEpochMillis)
        return ids
    }

    @Query("UPDATE creation_outbox SET status = 'paused_for_identity', available_at = NULL, lease_expires_at = NULL, claimed_by = NULL, claimed_at = NULL, updated_at = :nowEpochMillis WHERE id = :commandId AND status = 'inflight' AND claimed_by = :workerId")
    abstract suspend fun pauseClaimForIdentity(commandId: String, workerId: String, nowEpochMillis: Long): Int

    /**
     * Only queued commands without a client_operation_id are paused. Rows already inflight use
     * pauseClaimForIdentity.
     */
    @Query("UPDATE creation_outbox SET status = 'paused_for_identity', available_at = NULL, lease_expires_at = NULL, claimed_by = NULL, claimed_at = NULL, updated_at = :nowEpochMillis WHERE status IN ('pending', 'retry_wait') AND client_operation_id IS NULL")
    abstract suspend fun pauseForIdentity(nowEpochMillis: Long): Int

    @Query("SELECT * FROM creation_outbox ORDER BY created_at ASC, id ASC")
    abstract suspend fun all(): List<OutboxCommandEntity>

    @Query("SELECT id FROM creation_outbox WHERE status IN ('pending', 'retry_wait') OR (available_at IS NULL AND status IN ('inflight', 'paused_for_identity')) ORDER BY created_at ASC, id ASC")
    abstract suspend fun recoverableCommandIds(): List<String>

    @Query("SELECT * FROM creation_outbox WHERE status IN ('pending', 'retry_wait', 'paused_for_identity') ORDER BY created_at ASC, id ASC")
    abstract fun observePending(): Flow<List<OutboxCommandEntity>>

    @Query("SELECT * FROM creation_outbox WHERE status != 'succeeded' AND relative_path = :relativePath ORDER BY updated_at DESC LIMIT 1")
    abstract fun observeLatestByRelativePath(relativePath: String): Flow<OutboxCommandEntity?>

    /**
     * The argument is used as a LIKE pattern with backslash as escape. Callers supply any wildcard
     * and escape literal '%', '_' and '\'.
     */
    @Query("SELECT * FROM creation_outbox WHERE status != 'succeeded' AND relative_path LIKE :relativePath ESCAPE '\\' ORDER BY updated_at DESC LIMIT 1")
    abstract fun observeLatestByRelativePathPrefix(relativePath: String): Flow<OutboxCommandEntity?>

    @Query("SELECT * FROM creation_outbox WHERE id = :id")
    abstract suspend fun get(id: String): OutboxCommandEntity?

    @Query("SELECT * FROM creation_outbox WHERE idempotency_key = :idempotencyKey")
    abstract suspend fun getByIdempotencyKey(idempotencyKey: String): OutboxCommandEntity?

    @Query("SELECT * FROM creation_outbox WHERE client_operation_id = :clientOperationId")
    abstract suspend fun getByClientOperationId(clientOperationId: String): OutboxCommandEntity?

    @Query("SELECT * FROM creation_outbox WHERE client_operation_id = :clientOperationId")
    abstract fun observeByClientOperationId(clientOperationId: String): Flow<OutboxCommandEntity?>
}
