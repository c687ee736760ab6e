/*
 * Bundles an idea with selection and session strings, plus cover content that defaults to null.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaMediaContent

data class PersonalStoryDirection(
    val selectionId: String,
    val sessionId: String,
    val idea: Idea,
    val coverContent: IdeaMediaContent? = null,
)
