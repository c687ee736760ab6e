/*
 * Runs one queued command. It reads the command id from the input data and asks the processor to
 * handle it. On a RetryAt result it has the scheduler enqueue a later run, then reports success.
 */
package me.quanebex.colorprism2.creation.core.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

internal class CreationOutboxWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val processor: CreationCommandProcessor,
    private val scheduler: CreationCommandScheduler,
    private val clock: EpochMillisClock
) : CoroutineWorker(
    appContext = appContext,
    params = workerParameters
) {
    override suspend fun doWork(): Result {
        // A missing or blank id ends in failure, since there is no command to run.
        val commandId = CreationWorkData.commandId(inputData) ?: return Result.failure()
        return when (val result = processor.process(commandId)) {
            CommandProcessResult.SUCCESS,
            CommandProcessResult.PAUSED_IDENTITY -> Result.success()
            is CommandProcessResult.RetryAt -> {
                // The wake count continues only if this run was itself woken for the same target
                // time. Example: ordinal 0 at 5000, answered by RetryAt(5000), gives 1. The new
                // name then differs from this running work's own name, which KEEP would otherwise
                // keep.
                val retryWakeOrdinal = CreationWorkData.retryWake(inputData)
                    ?.takeIf {
                        it.scheduledRetryAtEpochMillis == result.nextAttemptAtEpochMillis
                    }
                    ?.let { Math.addExact(it.ordinal, 1L) }
                    ?: 0L
                try {
                    scheduler.scheduleRetryAt(
                        commandId = commandId,
                        nextAttemptAtEpochMillis = result.nextAttemptAtEpochMillis,
                        nowEpochMillis = clock.now(),
                        retryWakeOrdinal = retryWakeOrdinal
                    )
                    Result.success()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    Result.retry()
                }
            }
        }
    }
}
