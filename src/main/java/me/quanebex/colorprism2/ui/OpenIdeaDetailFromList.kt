/*
 * Same navigation as OpenIdeaDetail: the idea's detail route is pushed with no single-top or pop
 * options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenIdeaDetailFromList(
    private val nav: NavHostController,
) : (IdeaId) -> Unit {
    override fun invoke(ideaId: IdeaId) {
        nav.navigate(NavRoute.IdeaDetail(ideaId).route)
    }
}
