/*
 * Suspending callback that pops the top back stack entry, discarding the Boolean that reports
 * whether anything was popped.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class PopBackStack(
    private val nav: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        nav.popBackStack()
    }
}
