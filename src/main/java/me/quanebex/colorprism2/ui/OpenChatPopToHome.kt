/*
 * Opens a project's chat with Home kept as its base.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenChatPopToHome(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        nav.navigate(NavRoute.Chat(projectId).route) {
            // When Home is on the stack, the entries above it are popped and Home stays, so Back
            // from the chat lands on Home.
            popUpTo(NavRoute.Home.route) { inclusive = false }
            launchSingleTop = true
        }
    }
}
