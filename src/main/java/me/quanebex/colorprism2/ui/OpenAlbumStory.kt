/*
 * Callback that wraps the raw selection id in PhotoSelectionId and opens the album story route for
 * the given idea.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenAlbumStory(
    private val nav: NavHostController,
) : (
    String,
    IdeaId,
) -> Unit {
    override fun invoke(selectionId: String, ideaId: IdeaId) {
        // launchSingleTop stops a repeated call from adding a second album story entry while one
        // is already on top.
        nav.navigate(NavRoute.AlbumStory(PhotoSelectionId(selectionId), ideaId).route) { launchSingleTop = true }
    }
}
