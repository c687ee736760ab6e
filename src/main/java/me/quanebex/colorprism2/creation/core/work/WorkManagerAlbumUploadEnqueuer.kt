/*
 * Builds a one-time WorkManager request for AlbumUploadWorker from a spec, with its delay, batch
 * input, network constraint and exponential backoff, and enqueues it as unique work. enqueue
 * returns without waiting, while enqueueAndAwait suspends until the enqueue operation reports its
 * result.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class WorkManagerAlbumUploadEnqueuer(
    private val workManagerProvider: () -> WorkManager,
) : AlbumUploadWorkEnqueuer {
    override fun enqueue(spec: AlbumUploadWorkRequestSpec) {
        enqueueRequest(spec)
    }

    suspend fun enqueueAndAwait(spec: AlbumUploadWorkRequestSpec) {
        // Operation.result completes once WorkManager has finished the enqueue, and a failure
        // there is rethrown to the caller.
        enqueueRequest(spec).result.awaitUploadContinuation()
    }

    private fun enqueueRequest(spec: AlbumUploadWorkRequestSpec): Operation {
        val request = OneTimeWorkRequest.Builder(AlbumUploadWorker::class.java)
            .setInitialDelay(spec.initialDelaySeconds, TimeUnit.SECONDS)
            .setInputData(AlbumUploadWorkData.forBatch(spec.batchId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(spec.requiredNetworkType)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                MIN_BACKOFF_SECONDS,
                TimeUnit.SECONDS,
            )
            .build()

        // The unique name together with the policy decides what happens when work under the same
        // name already exists.
        return workManagerProvider().enqueueUniqueWork(
            spec.uniqueWorkName,
            spec.existingWorkPolicy,
            request,
        )
    }

    private companion object {
        /**
         * With EXPONENTIAL backoff, retries of the worker wait about 10, 20, then 40 seconds,
         * doubling each time.
         */
        const val MIN_BACKOFF_SECONDS = 10L
    }
}
