/*
 * Turns a project id into navigation to that project's chat route on the held NavHostController,
 * using default back-stack options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class NavToChat(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(project: ProjectId) {
        nav.navigate(NavRoute.Chat(project).route)
    }
}
