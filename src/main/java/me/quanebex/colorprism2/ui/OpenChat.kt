/*
 * Callback that pushes the chat route for a project with default navigation options, so each call
 * adds a new back stack entry.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenChat(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        nav.navigate(NavRoute.Chat(projectId).route)
    }
}
