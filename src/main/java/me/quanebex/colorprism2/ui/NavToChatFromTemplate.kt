/*
 * Navigates to a project's chat and removes the template project screen from the back stack on the
 * way.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class NavToChatFromTemplate(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        nav.navigate(NavRoute.Chat(projectId).route) {
            // Inclusive pops the template entry itself, so Back from chat skips it;
            // launchSingleTop stops a second chat copy stacking on top.
            popUpTo(NavRoute.TemplateProject.route) { inclusive = true }
            launchSingleTop = true
        }
    }
}
