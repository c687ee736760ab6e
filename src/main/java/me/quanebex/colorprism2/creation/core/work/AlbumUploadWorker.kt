/*
 * Runs one album upload batch as coroutine background work. It reads the batch id from input data,
 * then calls the processor for up to 30 rounds, pausing whenever the batch is still waiting for
 * ingest. Success and retry results end the work at once. If ingest is still pending after the
 * last round, it enqueues a follow-up request for the same batch and reports success.
 */
package me.quanebex.colorprism2.creation.core.work

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

import me.quanebex.colorprism2.creation.core.upload.AlbumUploadBatchProcessor
import me.quanebex.colorprism2.creation.core.upload.AlbumUploadProcessResult

class AlbumUploadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val processor: AlbumUploadBatchProcessor,
    private val ingestPause: suspend () -> Unit = { delay(2_000L) },
    private val continueIngest: suspend (String) -> Unit = { batchId ->
        WorkManagerAlbumUploadEnqueuer {
            // Uses the same unique name the scheduler builds, but with APPEND_OR_REPLACE, so the
            // follow-up is queued behind work already under that name where KEEP would discard it,
            // and it starts after 2 seconds.
            WorkManager.getInstance(appContext)
        }.enqueueAndAwait(
            AlbumUploadWorkRequestSpec(
                batchId = batchId,
                uniqueWorkName = "album-upload-$batchId",
                existingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE,
                requiredNetworkType = NetworkType.CONNECTED,
                initialDelaySeconds = 2L
            )
        )
    },
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        // A missing or blank batch id fails outright, because a retry would see the same input.
        val batchId = AlbumUploadWorkData.batchId(inputData) ?: return Result.failure()
        // With the default 2-second pause, 30 waiting rounds add up to about 60 seconds of pauses
        // before the hand-off.
        repeat(30) {
            // Stops before a new round once the worker has been cancelled.
            currentCoroutineContext().ensureActive()
            when (processor.process(batchId)) {
                AlbumUploadProcessResult.SUCCESS -> return Result.success()
                AlbumUploadProcessResult.RETRY -> return Result.retry()
                AlbumUploadProcessResult.WAITING_FOR_INGEST -> ingestPause()
            }
        }

        currentCoroutineContext().ensureActive()
        return try {
            continueIngest(batchId)
            Result.success()
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so that stopping the worker is not turned into a retry.
            throw throwable
        } catch (throwable: Exception) {
            Log.e("ColorPrismUpload", "Failed to persist ingest continuation", throwable)
            // A failed hand-off retries this work, so the batch runs again instead of being left
            // without a continuation.
            Result.retry()
        }
    }
}
