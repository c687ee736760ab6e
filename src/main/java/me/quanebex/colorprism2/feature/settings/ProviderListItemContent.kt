package me.quanebex.colorprism2.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.quanebex.colorprism2.ai.provider.ProviderSetting

/** Renders the provider at the given index; a click opens its detail page. */
internal class ProviderListItemContent(
    private val items: List<ProviderSetting>,
    private val onNavigateToProviderDetail: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val item = items[index]
        // The click sends the id of the item captured here.
        ProviderItem(
            item,
            { onNavigateToProviderDetail(item.id) }
        )
    }
}
