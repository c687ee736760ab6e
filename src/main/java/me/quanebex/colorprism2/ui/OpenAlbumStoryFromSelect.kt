/*
 * Navigates exactly as OpenAlbumStory does: the selection string becomes a PhotoSelectionId, the
 * chosen idea completes the album story route, and a single-top launch keeps a repeat call from
 * stacking a second copy.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class OpenAlbumStoryFromSelect(
    private val nav: NavHostController,
) : (
    String,
    IdeaId,
) -> Unit {
    override fun invoke(selectionId: String, selected: IdeaId) {
        nav.navigate(NavRoute.AlbumStory(PhotoSelectionId(selectionId), selected).route) { launchSingleTop = true }
    }
}
