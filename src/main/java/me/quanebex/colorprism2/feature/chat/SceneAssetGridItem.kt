/*
 * Renders one cell of the scene-asset picker grid as a SceneAssetChoice. The cell is enabled only
 * when editing is on, no submit is in progress, and the asset passes both the selectability check
 * and the curtain policy.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId

internal class SceneAssetGridItem(
    private val items: List<Any>,
    private val assetsById: Map<ProjectAssetId, ProjectAsset>,
    private val selectedIds: Set<ProjectAssetId>,
    private val editingEnabled: Boolean,
    private val edit: SceneAssetEditState,
    private val catalogStoryId: String,
    private val thumbnailLoader: StoryboardThumbnailLoader,
    private val onToggle: (ProjectAssetId) -> Unit
) {
@Composable
    fun LazyGridItemScope.Item(index: Int) {
        // The item at this index must be a ProjectAssetId, or the cast throws a
        // ClassCastException.
        val id = ((items[index]) as ProjectAssetId).value
        val asset = assetsById[ProjectAssetId(id)]
        val selected = ProjectAssetId(id) in selectedIds
        // A selected asset passes the first check even when it is missing from assetsById. An
        // unselected one needs a known asset that is selectable for the scene. The policy then
        // weighs the selection against the current selection count.
        val canToggle = (selected || (asset != null && isSelectableForScene(asset))) && 
            StoryboardCurtainPolicy.canToggleSceneAsset(
                selected = selected, 
                selectedCount = selectedIds.size
            )
        // The new checked value is ignored, and every change calls onToggle with this id.
        SceneAssetChoice(
            assetId = id, 
            asset = asset, 
            selected = selected, 
            enabled = editingEnabled && !edit.isSubmitting && canToggle, 
            catalogStoryId = catalogStoryId, 
            thumbnailLoader = thumbnailLoader, 
            onCheckedChange = { onToggle(ProjectAssetId(id)) }
        )
    }
}
