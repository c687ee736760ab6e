/*
 * Stores outgoing POST-style request commands in a Room table and moves each one through a status
 * lifecycle. A QUEUED or WAITING_RETRY row is claimed into IN_FLIGHT under a time-limited lease.
 * The lease holder then ends the attempt with complete, retry, needsUserAction or
 * pauseClaimForIdentity. pauseForIdentity parks all active rows as PAUSED_IDENTITY, and
 * resumeAfterIdentity requeues them and returns their ids. List queries order by creation time
 * then id, and the Flow queries let observers follow pending or latest commands as the table
 * changes.
 */
package me.quanebex.colorprism2.creation.core.outbox

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the outbox. Every state change after a claim is guarded by status 'IN_FLIGHT' and
 * the claiming worker, and returns the number of rows changed.
 */
@Dao
abstract class CreationOutboxDao {
    /**
     * With ABORT, a conflicting insert throws instead of overwriting the stored row, so an
     * existing command is never silently replaced.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insert(entity: OutboxCommandEntity)

    /**
     * An 'IN_FLIGHT' row can be claimed again once its lease has expired. retry and
     * needsUserAction increment attempt_count, so it counts finished attempts, not claims.
     */
    @Query("UPDATE creation_outbox SET status = 'IN_FLIGHT', lease_owner = :workerId, lease_expires_at_epoch_ms = :leaseExpiresAtEpochMillis, updated_at_epoch_ms = :nowEpochMillis WHERE id = :commandId AND status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT') AND (next_attempt_at_epoch_ms IS NULL OR next_attempt_at_epoch_ms <= :nowEpochMillis) AND ( status != 'IN_FLIGHT' OR lease_expires_at_epoch_ms IS NULL OR lease_expires_at_epoch_ms <= :nowEpochMillis )")
    protected abstract suspend fun claimAvailable(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseExpiresAtEpochMillis: Long,
    ): Int

    /**
     * The conditional update and the re-read run in one transaction, so the returned entity
     * reflects this worker's claim. The result is null when the row is missing, not yet due,
     * already finished or paused, or held under a live lease. For example, next_attempt_at 5000
     * with now 4000 updates nothing and returns null. This applies even to the same worker's own
     * unexpired lease.
     */
    @Transaction
    open suspend fun claim(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseExpiresAtEpochMillis: Long,
    ): OutboxCommandEntity? {
        // Any count other than one means the guarded update matched nothing, so the row is not
        // handed out.
        if (claimAvailable(commandId, workerId, nowEpochMillis, leaseExpiresAtEpochMillis) != 1) return null
        return get(commandId)
    }

    /**
     * Returns 0 if the row was paused or another worker re-claimed it after this lease expired.
     * Callers must check the count before treating the command as sent.
     */
    @Query("UPDATE creation_outbox SET status = 'COMPLETED', lease_owner = NULL, lease_expires_at_epoch_ms = NULL, next_attempt_at_epoch_ms = NULL, last_failure_code = NULL, response_status = :responseStatus, response_json = :responseJson, updated_at_epoch_ms = :nowEpochMillis WHERE id = :commandId AND status = 'IN_FLIGHT' AND lease_owner = :workerId")
    abstract suspend fun complete(
        commandId: String,
        workerId: String,
        responseStatus: Int,
        responseJson: String,
        nowEpochMillis: Long,
    ): Int

    /**
     * The row leaves the claimable statuses and its schedule is cleared, so claim never picks it
     * up again. The response is kept for display, and attempt_count goes up by one, e.g. 2 to 3.
     */
    @Query("UPDATE creation_outbox SET status = 'NEEDS_USER_ACTION', attempt_count = attempt_count + 1, next_attempt_at_epoch_ms = NULL, lease_owner = NULL, lease_expires_at_epoch_ms = NULL, last_failure_code = :failureCode, response_status = :responseStatus, response_json = :responseJson, updated_at_epoch_ms = :nowEpochMillis WHERE id = :commandId AND status = 'IN_FLIGHT' AND lease_owner = :workerId")
    abstract suspend fun needsUserAction(
        commandId: String,
        workerId: String,
        failureCode: String,
        responseStatus: Int,
        responseJson: String,
        nowEpochMillis: Long,
    ): Int

    /**
     * The row becomes claimable again once now reaches nextAttemptAtEpochMillis. Response columns
     * are left untouched, so an earlier stored response survives.
     */
    @Query("UPDATE creation_outbox SET status = 'WAITING_RETRY', attempt_count = attempt_count + 1, next_attempt_at_epoch_ms = :nextAttemptAtEpochMillis, lease_owner = NULL, lease_expires_at_epoch_ms = NULL, last_failure_code = :failureCode, updated_at_epoch_ms = :nowEpochMillis WHERE id = :commandId AND status = 'IN_FLIGHT' AND lease_owner = :workerId")
    abstract suspend fun retry(
        commandId: String,
        workerId: String,
        failureCode: String,
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Int

    @Query("SELECT id FROM creation_outbox WHERE status = 'PAUSED_IDENTITY' ORDER BY created_at_epoch_ms, id")
    protected abstract suspend fun pausedIdentityCommandIds(): List<String>

    @Query("UPDATE creation_outbox SET status = 'QUEUED', next_attempt_at_epoch_ms = NULL, updated_at_epoch_ms = :nowEpochMillis WHERE status = 'PAUSED_IDENTITY'")
    protected abstract suspend fun resumePausedAfterIdentity(nowEpochMillis: Long): Int

    /**
     * Reading ids and requeueing in one transaction keeps the returned list equal to the rows that
     * were updated. Clearing next_attempt makes them claimable at once. When nothing is paused,
     * the update is skipped and an empty list is returned.
     */
    @Transaction
    open suspend fun resumeAfterIdentity(nowEpochMillis: Long): List<String> {
        val ids = pausedIdentityCommandIds()
        if (ids.isEmpty()) return emptyList()
        resumePausedAfterIdentity(nowEpochMillis)
        return ids
    }

    /**
     * Only the lease holder can pause its row, and attempt_count is not incremented, so a pause is
     * not counted as a finished attempt.
     */
    @Query("UPDATE creation_outbox SET status = 'PAUSED_IDENTITY', lease_owner = NULL, lease_expires_at_epoch_ms = NULL, updated_at_epoch_ms = :nowEpochMillis WHERE id = :commandId AND status = 'IN_FLIGHT' AND lease_owner = :workerId")
    abstract suspend fun pauseClaimForIdentity(commandId: String, workerId: String, nowEpochMillis: Long): Int

    /**
     * Queued, waiting and in-flight commands are paused; pauseClaimForIdentity pauses one claimed
     * row for its worker.
     */
    @Query("UPDATE creation_outbox SET status = 'PAUSED_IDENTITY', lease_owner = NULL, lease_expires_at_epoch_ms = NULL, updated_at_epoch_ms = :nowEpochMillis WHERE status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT')")
    abstract suspend fun pauseForIdentity(nowEpochMillis: Long): Int

    /**
     * Includes completed rows.
     */
    @Query("SELECT * FROM creation_outbox ORDER BY created_at_epoch_ms, id")
    abstract suspend fun all(): List<OutboxCommandEntity>

    /**
     * IN_FLIGHT ids appear even with a live lease; claim rejects those until the lease expires.
     */
    @Query("SELECT id FROM creation_outbox WHERE status IN ('QUEUED', 'WAITING_RETRY', 'IN_FLIGHT') ORDER BY created_at_epoch_ms, id")
    abstract suspend fun recoverableCommandIds(): List<String>

    /**
     * Emits every non-completed status, including NEEDS_USER_ACTION and PAUSED_IDENTITY.
     */
    @Query("SELECT * FROM creation_outbox WHERE status != 'COMPLETED' ORDER BY created_at_epoch_ms, id")
    abstract fun observePending(): Flow<List<OutboxCommandEntity>>

    /**
     * Matches the exact path only, picking the newest row with id as the tiebreak, and emits null
     * when none match.
     */
    @Query("SELECT * FROM creation_outbox WHERE method = 'POST' AND relative_path = :relativePath AND client_operation_id IS NOT NULL ORDER BY created_at_epoch_ms DESC, id DESC LIMIT 1")
    abstract fun observeLatestByRelativePath(relativePath: String): Flow<OutboxCommandEntity?>

    /**
     * Matches the path itself or any path below it; the argument is compared literally and case-sensitively.
     */
    @Query("SELECT * FROM creation_outbox WHERE method = 'POST' AND (relative_path = :relativePath OR substr(relative_path, 1, length(:relativePath) + 1) = :relativePath || '/') AND client_operation_id IS NOT NULL ORDER BY created_at_epoch_ms DESC, id DESC LIMIT 1")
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
