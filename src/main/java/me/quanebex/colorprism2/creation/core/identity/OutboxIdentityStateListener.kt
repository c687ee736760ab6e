/*
 * Pauses outbox commands when identity is lost; when it returns, resumes them and schedules each
 * returned id for recovery.
 */
package me.quanebex.colorprism2.creation.core.identity

import me.quanebex.colorprism2.creation.core.outbox.IdentityCommandStateStore
import me.quanebex.colorprism2.creation.core.work.CreationCommandScheduler
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock

internal class OutboxIdentityStateListener(
    private val store: IdentityCommandStateStore,
    private val scheduler: CreationCommandScheduler,
    private val clock: EpochMillisClock,
) : IdentityStateListener {
    /**
     * The set outlives each call, so ids left behind by a throwing schedule call are retried on
     * the next call, and duplicate ids collapse into one.
     */
    private val pendingRecoverySchedules = linkedSetOf<String>()

    override suspend fun onIdentityUnavailable() {
        store.pauseForIdentity(clock.now())
    }

    override suspend fun onIdentityAvailable() {
        pendingRecoverySchedules += store.resumeAfterIdentity(clock.now())
        while (pendingRecoverySchedules.isNotEmpty()) {
            val scheduleId = pendingRecoverySchedules.first()
            scheduler.scheduleAfterIdentityRecovery(scheduleId)
            // Each id is removed only after scheduling returns.
            pendingRecoverySchedules.remove(scheduleId)
        }
    }
}
