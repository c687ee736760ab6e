/*
 * Holds the data for one discover story card: its key, idea, optional cover media, tap target,
 * optional favorite idea id and action label.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent

/**
 * As a data class, two cards with equal fields compare equal.
 */
data class DiscoverStoryCardModel(
    val key: String,
    val idea: Idea,
    val coverContent: IdeaMediaContent?,
    val target: DiscoverCardTarget,
    val favoriteIdeaId: IdeaId?,
    val actionLabel: String,
)
