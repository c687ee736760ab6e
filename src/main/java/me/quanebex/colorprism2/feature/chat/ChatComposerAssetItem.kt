/*
 * Renders the project asset at a grid index as a filter chip, labelled through ChatAssetLabel with
 * the asset, UI state and thumbnail loader. Its click handler, a ChatAssetToggle built from the
 * toggle callback and asset, is remembered on both so recompositions reuse one instance.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.quanebex.colorprism2.creation.api.ProjectAsset

internal class ChatComposerAssetItem(
    private val items: List<ProjectAsset>,
    private val state: ChatUiState,
    private val onToggleAsset: (ProjectAsset) -> Unit,
    private val thumbnailLoader: StoryboardThumbnailLoader
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val asset = items[index]
        // Selection is matched by id, so any asset object sharing that id shows as selected.
        val selected = asset.id in state.composerAssetIds
        FilterChip(
            selected = selected,
            onClick = remember(onToggleAsset, asset) { ChatAssetToggle(onToggleAsset, asset) },
            label = { ChatAssetLabel(asset, state, thumbnailLoader) },
        )
    }
}
