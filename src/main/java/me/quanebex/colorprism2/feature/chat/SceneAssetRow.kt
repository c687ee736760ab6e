/*
 * Draws one entry of the ordered list of selected assets: a one-based position label, a shortened
 * id, and up and down buttons that ask onMove to shift the asset to the neighbouring index.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ArrowDown
import com.composables.icons.lucide.ArrowUp
import com.composables.icons.lucide.Lucide
import me.quanebex.colorprism2.creation.api.ProjectAssetId

internal class SceneAssetRow(
    private val index: Int,
    private val assetId: String,
    private val editingEnabled: Boolean,
    private val edit: SceneAssetEditState,
    private val onMove: (ProjectAssetId, Int) -> Boolean
) {
@Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(start = 8.dp), 
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For example, index 0 with id "abcdefghij" shows "1. cdefghij". An id of eight or
            // fewer characters is shown whole.
            Text("${index + 1}. ${assetId.takeLast(8)}")
            // Disabled at index 0, so onMove is never asked for index -1. Its Boolean result is
            // discarded.
            IconButton(
                onClick = { onMove(ProjectAssetId(assetId), index - 1) }, 
                enabled = editingEnabled && !edit.isSubmitting && index > 0, 
                modifier = Modifier.size(32.dp)
            ) {
                androidx.compose.material3.Icon(Lucide.ArrowUp, null)
            }
            // The upper bound comes from edit.selectedAssetIds. With three selected assets, the
            // row at index 2 has no enabled down button.
            IconButton(
                onClick = { onMove(ProjectAssetId(assetId), index + 1) }, 
                enabled = editingEnabled && !edit.isSubmitting && index < edit.selectedAssetIds.lastIndex, 
                modifier = Modifier.size(32.dp)
            ) {
                androidx.compose.material3.Icon(Lucide.ArrowDown, null)
            }
        }
    }
}
