/*
 * Runs the chat navigation only while the captured back stack entry is still the current one.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId

internal class OpenChatIfCurrentEntry(
    private val nav: NavHostController,
    private val entry: NavBackStackEntry?,
) : (ProjectId) -> Unit {
    override fun invoke(projectId: ProjectId) {
        // This is an identity check, so a callback kept after the user has moved to another screen
        // does nothing, and a null entry matches only an empty back stack.
        if (nav.currentBackStackEntry === entry) {
            nav.openChatAfterAlbumStory(projectId)
        }
    }
}
