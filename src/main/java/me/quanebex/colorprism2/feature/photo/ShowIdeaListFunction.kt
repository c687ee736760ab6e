/*
 * Adapts the view model's showIdeaList into a no-argument function value.
 */
package me.quanebex.colorprism2.feature.photo

class ShowIdeaListFunction(private val viewModel: AlbumStoryViewModel): () -> Unit {
    override fun invoke() = viewModel.showIdeaList()
}
