/*
 * Outcome of claiming an outbox command: claimed with its attempt count, retry at a later time,
 * paused for identity, or finished.
 */
package me.quanebex.colorprism2.creation.core.outbox

import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand

sealed interface CommandClaimResult {
    data class Claimed(val command: FrozenHttpCommand, val attemptCount: Int) : CommandClaimResult
    data class RetryAt(val nextAttemptAtEpochMillis: Long) : CommandClaimResult
    data object PausedIdentity : CommandClaimResult
    data object Finished : CommandClaimResult
}
