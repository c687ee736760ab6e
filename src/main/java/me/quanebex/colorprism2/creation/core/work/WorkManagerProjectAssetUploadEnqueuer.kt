/*
 * Enqueues ProjectAssetUploadWorker as unique one-time work for one batch id, with an initial
 * delay in seconds, a required network type and exponential backoff. Both public methods share
 * enqueueRequest. enqueue returns as soon as the request is handed to WorkManager. enqueueAndAwait
 * suspends on the returned Operation's result.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal class WorkManagerProjectAssetUploadEnqueuer(
    private val workManagerProvider: () -> WorkManager,
) : ProjectAssetUploadWorkEnqueuer {
    override fun enqueue(spec: ProjectAssetUploadWorkRequestSpec) {
        enqueueRequest(spec)
    }

    suspend fun enqueueAndAwait(spec: ProjectAssetUploadWorkRequestSpec) {
        // Unlike enqueue, this keeps the Operation so a failed enqueue reaches the caller.
        enqueueRequest(spec).result.awaitUploadContinuation()
    }

    private fun enqueueRequest(spec: ProjectAssetUploadWorkRequestSpec): Operation {
        val request = OneTimeWorkRequest.Builder(ProjectAssetUploadWorker::class.java)
            .setInitialDelay(spec.initialDelaySeconds, TimeUnit.SECONDS)
            .setInputData(ProjectAssetUploadWorkData.forBatch(spec.batchId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(spec.requiredNetworkType)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                MIN_BACKOFF_SECONDS,
                TimeUnit.SECONDS,
            )
            .build()

        return workManagerProvider().enqueueUniqueWork(
            spec.uniqueWorkName,
            spec.existingWorkPolicy,
            request,
        )
    }

    private companion object {
        /**
         * This is WorkManager's minimum backoff. With EXPONENTIAL, retries wait about 10, 20, then
         * 40 seconds, doubling up to WorkManager's cap.
         */
        const val MIN_BACKOFF_SECONDS = 10L
    }
}
