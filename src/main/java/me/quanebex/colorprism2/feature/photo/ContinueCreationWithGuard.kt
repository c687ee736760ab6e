/*
 * Prepares a creation continuation and passes it to the newest callback only when the guard
 * accepts the token. The token is released on every exit, including the early return and any
 * thrown error.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.runtime.State

suspend fun continueCreationWithGuard(
    model: PhotoSelectionViewModel,
    guard: ContinuationNavigationGuard,
    token: Long,
    currentOnContinueCreation: State<(PhotoCreationContinuation) -> Unit>,
) {
    try {
        // A null continuation ends the call without invoking the callback, though the finally
        // block still releases the token.
        val continuation = model.prepareContinuation() ?: return
        if (guard.complete(token)) {
            currentOnContinueCreation.value(continuation)
        }
    } finally {
        guard.release(token)
    }
}
