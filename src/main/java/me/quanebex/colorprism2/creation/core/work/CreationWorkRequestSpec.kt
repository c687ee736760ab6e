/*
 * Holds the settings for enqueuing one creation command's work: its unique name, duplicate policy,
 * network need, start delay and retry data.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

data class CreationWorkRequestSpec(
    val commandId: String,
    val uniqueWorkName: String,
    val existingWorkPolicy: ExistingWorkPolicy,
    val requiredNetworkType: NetworkType,
    val initialDelayMillis: Long,
    val scheduledRetryAtEpochMillis: Long? = null,
    val retryWakeOrdinal: Long = 0,
)
