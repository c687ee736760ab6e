/*
 * Lists the outcomes a processor can report for one command: done, retry at an epoch time, or
 * paused.
 */
package me.quanebex.colorprism2.creation.core.work

internal sealed interface CommandProcessResult {
    data object SUCCESS : CommandProcessResult
    data class RetryAt(val nextAttemptAtEpochMillis: Long) : CommandProcessResult
    data object PAUSED_IDENTITY : CommandProcessResult
}
