/*
 * Cleanup returned from a disposable effect: on dispose it turns the continuation guard off, then
 * removes the lifecycle observer so it gets no further events.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Deactivates the continuation guard and removes the lifecycle observer on dispose. */
private class GuardObserverDisposable(
    private val continuationGuard: ContinuationNavigationGuard,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        continuationGuard.setActive(false)
        lifecycle.removeObserver(observer)
    }
}
