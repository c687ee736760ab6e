/*
 * Draws one lazy-list row from the template at the given index; the row is enabled except while
 * the state phase is LOADING_DETAIL.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.TemplateId

/**
 * Hoisted `itemContent` lambda for [TemplateListContent].
 *
 * Items are disabled while a template's detail is being loaded.
 */
internal class TemplateListItemContent(
    private val items: List<StoryTemplate>,
    private val state: TemplateProjectUiState,
    private val onSelect: (TemplateId) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val template = items[index]
        // The click lambda is remembered for each onSelect and template pair, so it is rebuilt
        // only when either of them changes.
        TemplateListItem(
            template = template,
            enabled = state.phase != TemplateProjectPhase.LOADING_DETAIL,
            onClick = remember(onSelect, template) {
                { onSelect(template.id) }
            },
        )
    }
}
