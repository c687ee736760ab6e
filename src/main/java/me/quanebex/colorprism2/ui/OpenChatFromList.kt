/*
 * Identical in effect to OpenChat and OpenChatFromGrid: the project's chat route is pushed with
 * default navigation options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenChatFromList(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        nav.navigate(NavRoute.Chat(projectId).route)
    }
}
