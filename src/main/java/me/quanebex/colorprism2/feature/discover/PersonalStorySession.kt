/*
 * Immutable record tying a selection id to a project id, with optional title, summary and cover
 * media defaulting to null.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.ProjectId

data class PersonalStorySession(
    val selectionId: String,
    val projectId: ProjectId,
    val title: String? = null,
    val summary: String? = null,
    val coverContent: IdeaMediaContent? = null,
)
