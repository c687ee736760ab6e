/*
 * A version callback that wraps the stored project id string in ProjectId and passes both ids to
 * onOpenVersion.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

internal class OpenVersionAction(
    private val projectId: String,
    private val onOpenVersion: (ProjectId, VersionId) -> Unit
) : (VersionId) -> Unit {
    override operator fun invoke(versionId: VersionId) {
        onOpenVersion(ProjectId(projectId), versionId)
    }
}
