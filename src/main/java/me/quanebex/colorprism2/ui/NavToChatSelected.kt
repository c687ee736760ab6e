/*
 * Navigates to the chat route of the given selected project id, with no back-stack options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class NavToChatSelected(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(selected: ProjectId) {
        nav.navigate(NavRoute.Chat(selected).route)
    }
}
