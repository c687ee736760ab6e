/*
 * Awaits the view model's refresh; the coroutine scope argument is never used.
 */
package me.quanebex.colorprism2.ui.pages.home

import kotlinx.coroutines.CoroutineScope

internal class RefreshHomeSecond(private val holder: HomeViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        holder.refresh()
    }
}
