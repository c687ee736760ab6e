/*
 * Turns a batch id into a project asset upload request that needs a network connection and has no
 * delay, then hands it to the enqueuer.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType

import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadScheduler

class ProjectAssetUploadWorkScheduler(
    private val enqueuer: ProjectAssetUploadWorkEnqueuer,
) : ProjectAssetUploadScheduler {
    override fun schedule(batchId: String) {
        require(batchId.isNotBlank()) { "batchId must not be blank" }
        // The unique name is the prefix plus the id, so scheduling batch "b1" twice targets
        // "project-asset-upload-b1", and KEEP leaves any pending work under that name in place.
        enqueuer.enqueue(
            ProjectAssetUploadWorkRequestSpec(
                batchId = batchId,
                uniqueWorkName = UNIQUE_WORK_PREFIX + batchId,
                existingWorkPolicy = ExistingWorkPolicy.KEEP,
                requiredNetworkType = NetworkType.CONNECTED,
            ),
        )
    }

    private companion object {
        const val UNIQUE_WORK_PREFIX = "project-asset-upload-"
    }
}
