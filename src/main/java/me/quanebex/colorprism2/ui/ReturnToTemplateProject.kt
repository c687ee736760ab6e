/*
 * Suspending callback adapter that delegates straight to the returnToTemplateProject extension on
 * the navigation controller.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class ReturnToTemplateProject(
    private val nav: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        nav.returnToTemplateProject()
    }
}
