package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.ui.nav.NavRoute

/** Pops back to Creations when it is on the back stack, else opens it. */
internal fun returnToCreations(nav: NavHostController) {
    nav.returnTo(NavRoute.Creations.route)
}

internal fun NavHostController.returnToPhoto() = returnTo(NavRoute.Photo.route)

internal fun NavHostController.returnToTemplateProject() = returnTo(NavRoute.TemplateProject.route)

/** Opens the new project's chat in place of the album story, so back leads to the photos. */
internal fun NavHostController.openChatAfterAlbumStory(projectId: ProjectId) {
    navigate(NavRoute.Chat(projectId).route) {
        popUpTo(NavRoute.AlbumStory.TEMPLATE) { inclusive = true }
        launchSingleTop = true
    }
}

private fun NavHostController.returnTo(route: String) {
    if (!popBackStack(route, inclusive = false)) {
        navigate(route) { launchSingleTop = true }
    }
}
