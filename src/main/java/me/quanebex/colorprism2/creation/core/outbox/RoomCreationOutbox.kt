/*
 * Keeps creation HTTP commands in a persistent outbox and moves each one through string statuses
 * by way of the DAO. enqueue stores a command as QUEUED with no attempts, lease or response, and
 * workers then claim it under a time-limited lease. The lease holder reports the outcome through
 * complete, retry or needsUserAction, and each returns true only when the DAO reports 1. When a
 * claim fails, the stored row is read again and turned into a hint: when to try again, that
 * identity is paused, or that nothing is left to do.
 */
package me.quanebex.colorprism2.creation.core.outbox

import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand

class RoomCreationOutbox(private val dao: CreationOutboxDao) : CreationCommandStore, IdentityCommandStateStore {
    suspend fun enqueue(command: FrozenHttpCommand, nowEpochMillis: Long) {
        require(command.id.value.isNotBlank())
        // The bounds are inclusive, so a 15-character key throws IllegalArgumentException and a
        // 16-character key is accepted.
        require(command.idempotencyKey.length in 16..128)
        dao.insert(
            OutboxCommandEntity(
                id = command.id.value,
                method = command.method,
                relativePath = command.relativePath,
                jsonBody = command.jsonBody,
                idempotencyKey = command.idempotencyKey,
                clientOperationId = command.clientOperationId,
                status = STATUS_QUEUED,
                attemptCount = 0,
                leaseOwner = null,
                leaseExpiresAtEpochMs = null,
                nextAttemptAtEpochMs = null,
                lastFailureCode = null,
                responseStatus = null,
                responseJson = null,
                createdAtEpochMs = nowEpochMillis,
                updatedAtEpochMs = nowEpochMillis,
            )
        )
    }

    override suspend fun claim(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseDurationMillis: Long,
    ): CommandClaimResult {
        require(workerId.isNotBlank())
        require(leaseDurationMillis > 0)
        // addExact throws ArithmeticException instead of wrapping to a negative lease end. For
        // example, now 1000 with duration 30000 gives a lease until 31000.
        val leaseUntil = Math.addExact(nowEpochMillis, leaseDurationMillis)
        val claimed = dao.claim(commandId, workerId, nowEpochMillis, leaseUntil)
        if (claimed != null) {
            return claimed.toClaimed()
        }
        // Not claimable: derive from the stored state when a later attempt may succeed.
        val existing = dao.get(commandId) ?: return CommandClaimResult.Finished
        return when (existing.status) {
            STATUS_QUEUED -> CommandClaimResult.RetryAt(nowEpochMillis)
            // The retry time never falls before now. With nextAttempt 5000 and now 7000 the result
            // is RetryAt(7000), and a null nextAttempt also gives now.
            STATUS_WAITING_RETRY -> CommandClaimResult.RetryAt(maxOf(nowEpochMillis, existing.nextAttemptAtEpochMs ?: nowEpochMillis))
            // Another worker's lease blocks the claim, so the earliest retry is when that lease
            // expires, or now if the expiry is null or already past.
            STATUS_IN_FLIGHT -> CommandClaimResult.RetryAt(maxOf(nowEpochMillis, existing.leaseExpiresAtEpochMs ?: nowEpochMillis))
            STATUS_PAUSED_IDENTITY -> CommandClaimResult.PausedIdentity
            else -> CommandClaimResult.Finished
        }
    }

    override suspend fun complete(
        commandId: String,
        workerId: String,
        responseStatus: Int,
        responseBody: String,
        nowEpochMillis: Long,
    ): Boolean {
        // Only 2xx responses count as completion; any other status throws before the DAO is
        // called.
        require(responseStatus in 200..299)
        return dao.complete(commandId, workerId, responseStatus, responseBody, nowEpochMillis) == 1
    }

    override suspend fun retry(
        commandId: String,
        workerId: String,
        failureCode: String,
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Boolean {
        require(failureCode.isNotBlank())
        require(nextAttemptAtEpochMillis >= nowEpochMillis)
        return dao.retry(
            commandId,
            workerId,
            failureCode,
            nextAttemptAtEpochMillis,
            nowEpochMillis,
        ) == 1
    }

    override suspend fun needsUserAction(
        commandId: String,
        workerId: String,
        failureCode: String,
        responseStatus: Int,
        responseBody: String,
        nowEpochMillis: Long,
    ): Boolean {
        require(failureCode.isNotBlank())
        // Any non-2xx status is allowed. The only 2xx allowed is 202 paired with the
        // provider_submission_unknown failure code.
        require(
            responseStatus !in 200..299 ||
                (responseStatus == 202 && failureCode == "provider_submission_unknown")
        )
        return dao.needsUserAction(
            commandId,
            workerId,
            failureCode,
            responseStatus,
            responseBody,
            nowEpochMillis,
        ) == 1
    }

    override suspend fun pauseClaimForIdentity(commandId: String, workerId: String, nowEpochMillis: Long): Boolean =
        dao.pauseClaimForIdentity(commandId, workerId, nowEpochMillis) == 1

    override suspend fun pauseForIdentity(nowEpochMillis: Long) {
        dao.pauseForIdentity(nowEpochMillis)
    }
    override suspend fun resumeAfterIdentity(nowEpochMillis: Long): List<String> =
        dao.resumeAfterIdentity(nowEpochMillis)
    suspend fun recoverableCommandIds(): List<String> = dao.recoverableCommandIds()

    /**
     * Rebuilds the frozen command from the stored columns and carries the stored attemptCount into
     * the Claimed result.
     */
    private fun OutboxCommandEntity.toClaimed(): CommandClaimResult.Claimed =
        CommandClaimResult.Claimed(
            FrozenHttpCommand(
                CreationCommandId(id),
                method,
                relativePath,
                jsonBody,
                idempotencyKey,
                clientOperationId
            ),
            attemptCount
        )

    /**
     * Statuses are stored as plain strings, so any value not listed here falls into the Finished
     * branch of claim.
     */
    private companion object {
        const val STATUS_QUEUED = "QUEUED"
        const val STATUS_IN_FLIGHT = "IN_FLIGHT"
        const val STATUS_WAITING_RETRY = "WAITING_RETRY"
        const val STATUS_PAUSED_IDENTITY = "PAUSED_IDENTITY"
    }
}
