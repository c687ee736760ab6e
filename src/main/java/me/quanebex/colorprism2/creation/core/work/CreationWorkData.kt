/*
 * Builds and reads the input Data for creation work. The command id is always written; the retry
 * target time and wake ordinal are written only for retry runs. The worker reads these values back
 * through commandId and retryWake.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.Data

internal object CreationWorkData {
    const val COMMAND_ID = "command_id"
    const val SCHEDULED_RETRY_AT_EPOCH_MILLIS = "scheduled_retry_at_epoch_ms"
    const val RETRY_WAKE_ORDINAL = "retry_wake_ordinal"

    fun forCommand(
        commandId: String,
        scheduledRetryAtEpochMillis: Long? = null,
        retryWakeOrdinal: Long = 0
    ): Data {
        require(commandId.isNotBlank())
        require(retryWakeOrdinal >= 0)
        // A nonzero ordinal is allowed only together with a retry time, because the ordinal is
        // stored only alongside one.
        require(scheduledRetryAtEpochMillis != null || retryWakeOrdinal == 0L)

        return Data.Builder()
            .putString(COMMAND_ID, commandId)
            .apply {
                if (scheduledRetryAtEpochMillis != null) {
                    putLong(SCHEDULED_RETRY_AT_EPOCH_MILLIS, scheduledRetryAtEpochMillis)
                    putLong(RETRY_WAKE_ORDINAL, retryWakeOrdinal)
                }
            }
            .build()
    }

    fun commandId(data: Data): String? = data.getString(COMMAND_ID)?.takeIf { it.isNotBlank() }

    fun retryWake(data: Data): RetryWake? {
        // A missing retry key means an immediate run. Stored values that equal the read defaults,
        // a time of Long.MIN_VALUE or an ordinal below zero, are also read as no retry wake.
        if (!data.keyValueMap.containsKey(SCHEDULED_RETRY_AT_EPOCH_MILLIS)) {
            return null
        }
        val scheduledRetryAtEpochMillis = data.getLong(
            SCHEDULED_RETRY_AT_EPOCH_MILLIS,
            Long.MIN_VALUE
        )
        val ordinal = data.getLong(RETRY_WAKE_ORDINAL, -1L)
        return if (scheduledRetryAtEpochMillis == Long.MIN_VALUE || ordinal < 0L) {
            null
        } else {
            RetryWake(
                scheduledRetryAtEpochMillis = scheduledRetryAtEpochMillis,
                ordinal = ordinal
            )
        }
    }

    data class RetryWake(
        val scheduledRetryAtEpochMillis: Long,
        val ordinal: Long
    )
}
