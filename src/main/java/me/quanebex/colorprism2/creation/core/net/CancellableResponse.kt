package me.quanebex.colorprism2.creation.core.net

import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response

/**
 * Executes an OkHttp call while keeping the response body under one coroutine. Coroutine
 * cancellation cancels the call concurrently. Ordinary transport failures and cancellation remain
 * distinguishable.
 */
internal suspend inline fun <T> Call.withCancellableResponse(
    crossinline consume: suspend (Response) -> T,
): T = coroutineScope {
    // UNDISPATCHED installs the watcher before execute() blocks. Unconfined lets cancel() run
    // right away on the cancelling thread instead of waiting for the blocked one.
    val job = launch(
        context = Dispatchers.Unconfined,
        start = CoroutineStart.UNDISPATCHED,
    ) {
        try {
            awaitCancellation()
        } finally {
            this@withCancellableResponse.cancel()
        }
    }
    try {
        execute().use { response -> consume(response) }
    } catch (failure: IOException) {
        // If the IOException came from the watcher's cancel(), this throws CancellationException
        // so cancellation is not reported as a transport failure.
        coroutineContext.ensureActive()
        throw failure
    } finally {
        // Ends the watcher so coroutineScope can return. Its finally then calls cancel() on the
        // call that has already finished.
        job.cancel()
    }
}
