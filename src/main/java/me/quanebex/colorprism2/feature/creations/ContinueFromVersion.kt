/*
 * Asks the version-continue holder to continue from a version, and reports the version's project
 * id to the callback only when that request returns a non-null result.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.ProjectId

internal class ContinueFromVersion(
    private val versionContinueHolder: VersionContinueStateHolder,
    private val onContinueQueued: (ProjectId) -> Unit,
    private val version: CreationVersion,
) {
    suspend operator fun invoke() {
        // A null result means nothing was queued.
        versionContinueHolder.continueFromVersion() ?: return
        onContinueQueued(version.projectId)
    }
}
