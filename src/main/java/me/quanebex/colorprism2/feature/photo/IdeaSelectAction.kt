/*
 * Binds one idea to a selection callback, so each invoke passes that idea's id, read at call time
 * rather than at construction.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId

class IdeaSelectAction(private val onSelectIdea: (IdeaId) -> Unit, private val idea: Idea): () -> Unit {
    override fun invoke() = onSelectIdea(idea.id)
}
