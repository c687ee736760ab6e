/*
 * Describes one project asset upload job: batch, unique work name, duplicate policy, network need
 * and start delay in seconds.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

data class ProjectAssetUploadWorkRequestSpec(
    val batchId: String,
    val uniqueWorkName: String,
    val existingWorkPolicy: ExistingWorkPolicy,
    val requiredNetworkType: NetworkType,
    val initialDelaySeconds: Long = 0,
)
