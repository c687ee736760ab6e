/*
 * Builds WorkManager workers by matching the requested class name. The outbox worker is always
 * built with the shared command processor, scheduler and clock. The two upload workers are built
 * only when their optional batch processor was supplied. Any other name returns null, which tells
 * WorkManager this factory does not handle it.
 */
package me.quanebex.colorprism2.creation.core.work

import android.content.Context

import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters

import me.quanebex.colorprism2.creation.core.upload.AlbumUploadBatchProcessor
import me.quanebex.colorprism2.creation.core.upload.ProjectAssetUploadBatchProcessor

internal class CreationWorkerFactory(
    private val processor: CreationCommandProcessor,
    private val commandScheduler: CreationCommandScheduler,
    private val clock: EpochMillisClock,
    private val albumUploadProcessor: AlbumUploadBatchProcessor? = null,
    private val projectAssetUploadProcessor: ProjectAssetUploadBatchProcessor? = null,
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? {
        // The key is the fully qualified Java class name, so renaming or moving a worker class
        // changes it, and requests stored under the old name then reach the null branch.
        return when (workerClassName) {
            CreationOutboxWorker::class.java.name -> CreationOutboxWorker(
                appContext = appContext,
                workerParameters = workerParameters,
                processor = processor,
                scheduler = commandScheduler,
                clock = clock,
            )

            // With no album processor, let yields null, so the request is declined instead of
            // getting a worker without a processor.
            AlbumUploadWorker::class.java.name -> albumUploadProcessor?.let { processor ->
                AlbumUploadWorker(
                    appContext = appContext,
                    workerParameters = workerParameters,
                    processor = processor,
                )
            }

            // Follows the same rule as the album branch: a missing project asset processor returns
            // null.
            ProjectAssetUploadWorker::class.java.name -> {
                projectAssetUploadProcessor?.let { processor ->
                    ProjectAssetUploadWorker(
                        appContext = appContext,
                        workerParameters = workerParameters,
                        processor = processor,
                    )
                }
            }

            else -> null
        }
    }
}
