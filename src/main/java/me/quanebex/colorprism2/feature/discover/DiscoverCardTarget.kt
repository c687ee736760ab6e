/*
 * Names what a discover card points at: a Direction pairing a selection id with an idea, a
 * Project, or a Catalog idea.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.ProjectId

sealed interface DiscoverCardTarget {
    data class Direction(
        val selectionId: String,
        val ideaId: IdeaId,
    ) : DiscoverCardTarget

    data class Project(
        val projectId: ProjectId,
    ) : DiscoverCardTarget

    data class Catalog(
        val ideaId: IdeaId,
    ) : DiscoverCardTarget
}
