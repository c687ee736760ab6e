/*
 * Performs the same navigation as OpenChat: each call pushes the project's chat route with no pop
 * or single-top options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenChatFromGrid(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        nav.navigate(NavRoute.Chat(projectId).route)
    }
}
