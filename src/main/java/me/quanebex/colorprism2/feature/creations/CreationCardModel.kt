package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

/**
 * One card of the creations grid, as built by presentProjects.
 */
data class CreationCardModel(
    val projectId: ProjectId,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
    val versionId: VersionId?,
    val coverStoryId: String?,
    val updatedAtText: String?,
    val isCurrent: Boolean,
)
