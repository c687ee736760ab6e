/*
 * Opens the playback screen for one version of a project by building the VersionPlayback route
 * from both ids and navigating with default options.
 */
package me.quanebex.colorprism2.ui

import androidx.navigation.NavHostController
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.ui.nav.NavRoute

internal class NavToVersionPlayback(
    private val nav: NavHostController,
) : (ProjectId, VersionId) -> Unit {
    override fun invoke(projectId: ProjectId, versionId: VersionId) {
        nav.navigate(
            NavRoute.VersionPlayback(
                projectId = projectId,
                versionId = versionId,
            ).route
        )
    }
}
