/*
 * Runs one upload batch through the processor inside a WorkManager coroutine worker. It reads the
 * batch id from the input data and calls process up to 30 times, pausing while ingest is still
 * pending. A success or retry result from the processor becomes the work result at once. If ingest
 * is still pending after every attempt, continueIngest hands the batch to a follow-up request,
 * which by default is a new unique work request the worker waits on. Cancellation is checked
 * before each attempt and rethrown, so a stopped worker enqueues no follow-up.
 */
package me.quanebex.colorprism2.creation.core.work

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadBatchProcessor
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadProcessResult

/**
 * The default continueIngest names the work per batch with APPEND_OR_REPLACE, so a new run chains
 * after one already queued for that batch, or replaces that chain if it failed or was cancelled.
 */
class ProjectAssetUploadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val processor: ProjectAssetUploadBatchProcessor,
    private val ingestPause: suspend () -> Unit = { delay(2_000) },
    private val continueIngest: suspend (String) -> Unit = { batchId ->
        val enqueuer = WorkManagerProjectAssetUploadEnqueuer { WorkManager.getInstance(appContext) }
        enqueuer.enqueueAndAwait(
            ProjectAssetUploadWorkRequestSpec(
                batchId = batchId,
                uniqueWorkName = "project-asset-upload-$batchId",
                existingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE,
                requiredNetworkType = NetworkType.CONNECTED,
                initialDelaySeconds = 2,
            )
        )
    },
) : CoroutineWorker(appContext, workerParameters) {

    override suspend fun doWork(): Result {
        // A missing batch id fails for good instead of retrying, because a rerun would read the
        // same input data.
        val batchId = ProjectAssetUploadWorkData.batchId(inputData) ?: return Result.failure()
        // Each pending result is followed by a pause, including the last one, so the default
        // 2-second pause adds up to about 60 seconds of waiting.
        repeat(MAX_IMMEDIATE_ATTEMPTS) {
            currentCoroutineContext().ensureActive()
            when (processor.process(batchId)) {
                ProjectAssetUploadProcessResult.SUCCESS -> return Result.success()
                ProjectAssetUploadProcessResult.RETRY -> return Result.retry()
                ProjectAssetUploadProcessResult.WAITING_FOR_INGEST -> ingestPause()
            }
        }
        currentCoroutineContext().ensureActive()
        try {
            continueIngest(batchId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            Log.e(TAG, "Failed to persist ingest continuation", throwable)
            return Result.retry()
        }
        // Success here only means the continuation was handed off, not that the batch finished.
        return Result.success()
    }

    private companion object {
        const val TAG = "ColorPrismUpload"
        const val MAX_IMMEDIATE_ATTEMPTS = 30
    }
}
