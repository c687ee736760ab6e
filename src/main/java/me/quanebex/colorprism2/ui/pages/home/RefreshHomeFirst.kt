/*
 * Suspends on the view model's refresh, ignoring the coroutine scope it is handed.
 */
package me.quanebex.colorprism2.ui.pages.home

import kotlinx.coroutines.CoroutineScope

internal class RefreshHomeFirst(private val holder: HomeViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        holder.refresh()
    }
}
