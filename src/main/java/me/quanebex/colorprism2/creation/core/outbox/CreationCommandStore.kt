package me.quanebex.colorprism2.creation.core.outbox

/**
 * Store for outbox commands that a worker claims under a lease and then moves to a final or retry state.
 */
interface CreationCommandStore {
    /**
     * Claims the command for workerId for leaseDurationMillis from nowEpochMillis.
     */
    suspend fun claim(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
        leaseDurationMillis: Long,
    ): CommandClaimResult

    /**
     * Each transition names the worker and the current time, so the store can check it against the
     * claim held.
     */
    suspend fun retry(
        commandId: String,
        workerId: String,
        failureCode: String,
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long,
    ): Boolean

    suspend fun complete(
        commandId: String,
        workerId: String,
        responseStatus: Int,
        responseBody: String,
        nowEpochMillis: Long,
    ): Boolean

    suspend fun needsUserAction(
        commandId: String,
        workerId: String,
        failureCode: String,
        responseStatus: Int,
        responseBody: String,
        nowEpochMillis: Long,
    ): Boolean

    suspend fun pauseClaimForIdentity(
        commandId: String,
        workerId: String,
        nowEpochMillis: Long,
    ): Boolean
}
