/*
 * Suspends until a Guava ListenableFuture completes and turns its outcome into a normal resume or
 * a thrown exception. If the waiting coroutine is cancelled, it cancels the future.
 */
package me.quanebex.colorprism2.creation.core.work

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun ListenableFuture<*>.awaitUploadContinuation() {
    suspendCancellableCoroutine { continuation ->
        addListener({
            // The listener only runs once the future is done, so get() returns at once and does
            // not block.
            try {
                get()
                continuation.resume(Unit)
            } catch (throwable: ExecutionException) {
                // Unwraps ExecutionException so the caller sees the original failure.
                continuation.resumeWithException(throwable.cause ?: throwable)
            } catch (throwable: Exception) {
                continuation.resumeWithException(throwable)
            }
        }, Executor { it.run() })
        // cancel(false) does not interrupt work that is already running.
        continuation.invokeOnCancellation { cancel(false) }
    }
}
