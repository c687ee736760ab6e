/*
 * A suspending callback that ignores its scope argument and calls returnToCreations with the held
 * controller.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class ReturnToCreationsOne(
    private val nav: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        returnToCreations(nav)
    }
}
