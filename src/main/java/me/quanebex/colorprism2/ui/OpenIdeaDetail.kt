/*
 * Callback that pushes the detail route for an idea with default navigation options, so each call
 * adds a back stack entry.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenIdeaDetail(
    private val nav: NavHostController,
) : (IdeaId) -> Unit {
    override fun invoke(ideaId: IdeaId) {
        nav.navigate(NavRoute.IdeaDetail(ideaId).route)
    }
}
