/*
 * Runs one batch of background photo analysis under WorkManager and chains another batch while
 * work remains. doWork checks the scheduler's enabled and paused state and the media permission.
 * It then resolves the photo library and the analysis repository from the Koin root scope. These
 * are handed to PhotoAnalysisMaintenance as page-loading and analysis callbacks, together with the
 * scheduler's persisted state store. The batch outcome is mapped to a WorkManager result carrying
 * a status or progress payload, and a process-wide mutex keeps runs from overlapping.
 */
package me.quanebex.colorprism2.tagging

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import me.quanebex.colorprism2.photo.api.PhotoLibrary
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisRepository
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import me.quanebex.colorprism2.photo.api.query.OrderSpec

class PhotoAnalysisMaintenanceWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {
    @OptIn(KoinInternalApi::class)
    override suspend fun doWork(): Result {
        // The mutex lives in the companion object, so every worker instance in the process shares
        // it; a second run suspends here until the first releases it in the finally block.
        runLock.lock()
        try {
            val state = PhotoAnalysisMaintenanceScheduler.status(applicationContext)
            // Disabled or paused counts as success, so WorkManager neither retries nor records a
            // failure.
            if (!state.enabled || state.paused) return Result.success()
            if (!PhotoAnalysisMaintenanceScheduler.hasMediaPermission(applicationContext)) {
                return Result.success(workDataOf("status" to "permission_required"))
            }
            return try {
                // Lookups use getOrNull, so a Koin container that has not started, or that lacks a
                // binding, yields null here instead of throwing.
                val koin = GlobalContext.getOrNull()
                val library = koin?.scopeRegistry?.rootScope
                    ?.getOrNull<PhotoLibrary>()
                val repository = koin?.scopeRegistry?.rootScope
                    ?.getOrNull<PhotoAnalysisRepository>()
                if (library == null || repository == null) {
                    Log.w(TAG, "Analysis dependencies unavailable")
                    // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third attempt
                    // (count 2) ends with a failure status.
                    if (runAttemptCount < 2) Result.retry() else Result.failure(
                        workDataOf("status" to "analysis_dependencies_unavailable")
                    )
                } else {
                    val scheduler = PhotoAnalysisMaintenanceScheduler
                    // Each page load refreshes the library before querying, and the offset and
                    // limit apply to a listing ordered by capture time, oldest first.
                    val maintenance = PhotoAnalysisMaintenance(
                        store = scheduler.store(applicationContext),
                        hasPermission = {
                            scheduler.hasMediaPermission(applicationContext)
                        },
                        loadPage = { offset, limit ->
                            library.refresh()
                            library.query()
                                .orderBy(OrderSpec.ByCaptureTime(desc = false))
                                .offset(offset)
                                .limit(limit)
                                .execute()
                        },
                        analyze = repository::analyzeLibraryBatch
                    )
                    when (val result = maintenance.runBatch()) {
                        MaintenanceBatchResult.Disabled,
                        MaintenanceBatchResult.Paused -> Result.success()

                        MaintenanceBatchResult.PermissionRequired -> Result.success(
                            workDataOf("status" to "permission_required")
                        )

                        is MaintenanceBatchResult.Completed -> {
                            // Only a Completed batch reporting more work enqueues a follow-up run;
                            // every other outcome ends the chain until something schedules it
                            // again.
                            if (result.hasMore) {
                                scheduler.scheduleNextBatch(applicationContext)
                            }
                            Log.i(
                                TAG,
                                "Batch completed: processed=${result.processed}, hasMore=${result.hasMore}"
                            )
                            Result.success(
                                workDataOf(
                                    "processed" to result.processed,
                                    "has_more" to result.hasMore
                                )
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown ahead of the generic Exception handler, so a stopped
                // worker is not turned into a retry or a failure.
                throw error
            } catch (_: SecurityException) {
                // Permission revoked mid-batch is reported the same way as the up-front permission
                // check, as success with a status, so no retry is attempted.
                Log.w(TAG, "Media access revoked during maintenance")
                Result.success(workDataOf("status" to "permission_required"))
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "Batch failed: ${error.javaClass.simpleName}; cursor retained"
                )
                // Uses the same retry budget as the missing-dependency case: two retries, then
                // failure.
                if (runAttemptCount < 2) Result.retry() else Result.failure(
                    workDataOf("status" to "analysis_maintenance_failed")
                )
            }
        } finally {
            // Unlocking in finally releases the mutex on every exit path, including the early
            // returns and rethrown cancellation.
            runLock.unlock()
        }
    }

    private companion object {
        const val TAG = "PhotoAnalysisMaintenance"
        val runLock = Mutex()
    }
}
