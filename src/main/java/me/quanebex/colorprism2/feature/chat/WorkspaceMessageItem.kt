/*
 * Renders the workspace message at a given index inside a lazy list item as a column. A header
 * line about the draft can appear above the message bubble. The scene and asset maps, the
 * thumbnail loader and the asset callback are shared by every message and go straight to
 * MessageBubble. The header appears only above the workspace's first message, and only when a
 * draft exists.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.WorkspaceMessage

internal class WorkspaceMessageItem(
    private val items: List<WorkspaceMessage>,
    private val workspace: ProjectWorkspace,
    private val draftScenes: Map<SceneId, DraftScene>,
    private val assets: Map<ProjectAssetId, me.quanebex.colorprism2.creation.api.ProjectAsset>,
    private val thumbnailLoader: StoryboardThumbnailLoader,
    private val onSelectAsset: (ProjectAssetId) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val message = this.items[index]
        // The 8 dp spacing separates the optional header from the bubble and has no effect when
        // only the bubble is shown.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The match is by id against workspace.messages rather than by index, because items
            // and workspace.messages are separate lists. When workspace.messages is empty,
            // firstOrNull gives null and no header is shown.
            if (this@WorkspaceMessageItem.workspace.messages.firstOrNull()?.id == message.id) {
                // When there is no draft, nothing is shown above the bubble. Otherwise the text
                // shows the draft revision after R and the scene count. For example, revision 3
                // with 5 scenes shows R3 · 5.
                this@WorkspaceMessageItem.workspace.draft?.let { draft ->
                    Text(
                        text = "对话保留当时的结果；当前分镜以草稿为准 · R${draft.revision} · ${draft.scenes.size} 镜",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The project's catalogStoryId is read from the workspace on each composition, while
            // the scene and asset maps come from the constructor.
            MessageBubble(
                message = message,
                draftScenes = this@WorkspaceMessageItem.draftScenes,
                assets = this@WorkspaceMessageItem.assets,
                catalogStoryId = this@WorkspaceMessageItem.workspace.project.catalogStoryId,
                thumbnailLoader = this@WorkspaceMessageItem.thumbnailLoader,
                onSelectAsset = this@WorkspaceMessageItem.onSelectAsset,
            )
        }
    }
}
