/*
 * Behaves exactly like OpenIdeaDetail, pushing the selected idea's detail route onto the back
 * stack on every call.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenIdeaDetailFromSelect(
    private val nav: NavHostController,
) : (IdeaId) -> Unit {
    override fun invoke(selected: IdeaId) {
        nav.navigate(NavRoute.IdeaDetail(selected).route)
    }
}
