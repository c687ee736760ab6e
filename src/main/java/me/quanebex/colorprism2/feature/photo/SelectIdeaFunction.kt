/*
 * Adapts the view model's selectIdea into an IdeaId callback, the shape IdeaSelectAction expects
 * for onSelectIdea.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.IdeaId

class SelectIdeaFunction(private val viewModel: AlbumStoryViewModel) : (IdeaId) -> Unit {
    override fun invoke(ideaId: IdeaId) = viewModel.selectIdea(ideaId)
}
