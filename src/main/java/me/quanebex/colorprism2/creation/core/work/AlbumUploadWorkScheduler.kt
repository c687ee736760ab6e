/*
 * Turns a scheduling call for a batch into a work request spec and passes it to the injected
 * enqueuer, so the scheduler itself never touches WorkManager.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

import me.quanebex.colorprism2.creation.core.upload.AlbumUploadScheduler

class AlbumUploadWorkScheduler(
    private val enqueuer: AlbumUploadWorkEnqueuer
) : AlbumUploadScheduler {
    override fun schedule(batchId: String) {
        require(batchId.isNotBlank()) { "batchId must not be blank" }

        enqueuer.enqueue(
            AlbumUploadWorkRequestSpec(
                batchId = batchId,
                uniqueWorkName = "$UNIQUE_WORK_PREFIX$batchId",
                existingWorkPolicy = ExistingWorkPolicy.KEEP,
                requiredNetworkType = NetworkType.CONNECTED
            )
        )
    }

    private companion object {
        const val UNIQUE_WORK_PREFIX = "album-upload-"
    }
}
