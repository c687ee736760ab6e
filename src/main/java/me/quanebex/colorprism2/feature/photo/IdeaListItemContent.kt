package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.quanebex.colorprism2.creation.api.Idea

/**
 * Item content for the idea list: renders one idea card and remembers its selection callback.
 */
internal class IdeaListItemContent(
    private val items: List<Idea>,
    private val onSelectIdea: (Idea) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val idea = items[index]
        // Keyed on the callback and the idea, so the card keeps the same lambda across
        // recompositions until either one changes.
        IdeaChoiceCard(
            idea,
            remember(onSelectIdea, idea) {
                { onSelectIdea(idea) }
            },
        )
    }
}
