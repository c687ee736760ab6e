/*
 * Turns command ids into unique work request specs for the enqueuer, choosing the unique name, the
 * existing-work policy and the start delay. All immediate runs of a command share one name.
 * schedule asks for KEEP, which leaves pending work alone, while scheduleAfterIdentityRecovery
 * asks for REPLACE, which supersedes it. A retry's name also carries its target time and wake
 * ordinal, so each distinct retry is separate unique work. Every path goes through enqueue, which
 * checks its inputs and sets the network requirement to none.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

internal class CreationCommandScheduler(
    private val enqueuer: CreationWorkEnqueuer
) {
    suspend fun schedule(commandId: String) {
        enqueue(
            commandId = commandId,
            uniqueWorkName = immediateUniqueWorkName(commandId),
            existingWorkPolicy = ExistingWorkPolicy.KEEP,
            initialDelayMillis = 0,
            scheduledRetryAtEpochMillis = null,
            retryWakeOrdinal = 0
        )
    }

    suspend fun scheduleAfterIdentityRecovery(commandId: String) {
        enqueue(
            commandId = commandId,
            uniqueWorkName = immediateUniqueWorkName(commandId),
            existingWorkPolicy = ExistingWorkPolicy.REPLACE,
            initialDelayMillis = 0,
            scheduledRetryAtEpochMillis = null,
            retryWakeOrdinal = 0
        )
    }

    /**
     * The delay is the gap from nowEpochMillis to the target, clamped at zero. retryWakeOrdinal
     * tells apart repeated wakes aimed at the same target time.
     */
    suspend fun scheduleRetryAt(
        commandId: String,
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long,
        retryWakeOrdinal: Long = 0
    ) {
        enqueue(
            commandId = commandId,
            uniqueWorkName = retryUniqueWorkName(
                commandId = commandId,
                nextAttemptAtEpochMillis = nextAttemptAtEpochMillis,
                retryWakeOrdinal = retryWakeOrdinal
            ),
            existingWorkPolicy = ExistingWorkPolicy.KEEP,
            initialDelayMillis = retryDelayMillis(
                nextAttemptAtEpochMillis = nextAttemptAtEpochMillis,
                nowEpochMillis = nowEpochMillis
            ),
            scheduledRetryAtEpochMillis = nextAttemptAtEpochMillis,
            retryWakeOrdinal = retryWakeOrdinal
        )
    }

    private suspend fun enqueue(
        commandId: String,
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        initialDelayMillis: Long,
        scheduledRetryAtEpochMillis: Long?,
        retryWakeOrdinal: Long
    ) {
        // The checks run before the enqueuer is called. A blank id or a negative delay or ordinal
        // throws IllegalArgumentException, and nothing is enqueued.
        require(commandId.isNotBlank()) { "commandId must not be blank" }
        require(initialDelayMillis >= 0) { "initialDelayMillis must not be negative" }
        require(retryWakeOrdinal >= 0) { "retryWakeOrdinal must not be negative" }
        enqueuer.enqueue(
            CreationWorkRequestSpec(
                commandId = commandId,
                uniqueWorkName = uniqueWorkName,
                existingWorkPolicy = existingWorkPolicy,
                requiredNetworkType = NetworkType.NOT_REQUIRED,
                initialDelayMillis = initialDelayMillis,
                scheduledRetryAtEpochMillis = scheduledRetryAtEpochMillis,
                retryWakeOrdinal = retryWakeOrdinal
            )
        )
    }

    suspend fun recover(source: RecoverableCommandSource): Int {
        // Duplicates are dropped, so each id is scheduled once and the returned count covers
        // distinct ids only. KEEP asks that work already pending stay as it is.
        val commandIds = source.recoverableCommandIds().distinct()
        commandIds.forEach { commandId -> schedule(commandId) }
        return commandIds.size
    }

    private companion object {
        const val UNIQUE_WORK_PREFIX = "creation-outbox-v4-"
    }

    private fun immediateUniqueWorkName(commandId: String): String =
        "$UNIQUE_WORK_PREFIX$commandId"

    /**
     * Example: id abc, target 5000 and ordinal 1 give creation-outbox-v4-abc-retry-at-5000-wake-1.
     */
    private fun retryUniqueWorkName(
        commandId: String,
        nextAttemptAtEpochMillis: Long,
        retryWakeOrdinal: Long
    ): String =
        "${immediateUniqueWorkName(commandId)}-retry-at-${nextAttemptAtEpochMillis}" +
            "-wake-$retryWakeOrdinal"

    private fun retryDelayMillis(
        nextAttemptAtEpochMillis: Long,
        nowEpochMillis: Long
    ): Long {
        // A target at or before now runs at once. Otherwise the exact difference is used, and a
        // subtraction that overflows, such as Long.MAX_VALUE minus -1, saturates to
        // Long.MAX_VALUE.
        if (nextAttemptAtEpochMillis <= nowEpochMillis) {
            return 0
        }

        return runCatching {
            Math.subtractExact(nextAttemptAtEpochMillis, nowEpochMillis)
        }.getOrDefault(Long.MAX_VALUE)
    }
}
