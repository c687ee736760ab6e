/*
 * Builds a one-time WorkManager request for CreationOutboxWorker from a CreationWorkRequestSpec,
 * with the command id and retry wake data as input, a required network type and an initial delay
 * in milliseconds. It then enqueues the request as unique work and suspends on the resulting
 * Operation through awaitUploadContinuation.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import java.util.concurrent.TimeUnit
import androidx.work.WorkManager

class WorkManagerCreationWorkEnqueuer(
    private val workManagerProvider: () -> WorkManager,
) : CreationWorkEnqueuer {
    override suspend fun enqueue(spec: CreationWorkRequestSpec) {
        val request = OneTimeWorkRequest.Builder(CreationOutboxWorker::class.java)
            .setInputData(
                CreationWorkData.forCommand(
                    commandId = spec.commandId,
                    scheduledRetryAtEpochMillis = spec.scheduledRetryAtEpochMillis,
                    retryWakeOrdinal = spec.retryWakeOrdinal,
                ),
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(spec.requiredNetworkType)
                    .build(),
            )
            .setInitialDelay(spec.initialDelayMillis, TimeUnit.MILLISECONDS)
            .build()

        // The provider is called on each enqueue. The spec's existingWorkPolicy decides what
        // happens when work under the same unique name is already pending.
        workManagerProvider()
            .enqueueUniqueWork(
                spec.uniqueWorkName,
                spec.existingWorkPolicy,
                request,
            )
            .result
            .awaitUploadContinuation()
    }
}
