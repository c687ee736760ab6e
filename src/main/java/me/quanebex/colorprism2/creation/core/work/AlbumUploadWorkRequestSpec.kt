/*
 * Plain values for one upload work request: batch, unique name, conflict policy, network need and
 * start delay, which defaults to none.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

data class AlbumUploadWorkRequestSpec(
    val batchId: String,
    val uniqueWorkName: String,
    val existingWorkPolicy: ExistingWorkPolicy,
    val requiredNetworkType: NetworkType,
    val initialDelaySeconds: Long = 0L
)
