/*
 * Pushes the given project's chat route with default navigation options, the same result as the
 * other OpenChat callbacks.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenChatFromSelect(
    private val nav: NavHostController,
) : (ProjectId) -> Unit {
    override fun invoke(it: ProjectId) {
        nav.navigate(NavRoute.Chat(it).route)
    }
}
