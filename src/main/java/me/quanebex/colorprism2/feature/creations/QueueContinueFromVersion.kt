package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.ProjectId

internal suspend fun queueContinueFromVersion(
    holder: VersionContinueStateHolder,
    onContinueQueued: (ProjectId) -> Unit,
    version: CreationVersion,
) {
    // Only notify when the holder actually queued a continuation
    holder.continueFromVersion() ?: return
    // The project id comes from the version passed in, not from the holder's result.
    onContinueQueued(version.projectId)
}
