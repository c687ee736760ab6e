/*
 * Renders the scene asset picker as lazy-list rows, one per asset id, each showing a 16:9
 * thumbnail, an optional editor and a short id label. The same SceneAssetEditState is passed to
 * every row, so its focus mode, projection, dragging id and show-all flag are shared across the
 * list. Gestures on a thumbnail can switch that shared focus to Editing, report moves through
 * onMove, and report edits through edit.onEdit. The thumbnail reports its source size back to the
 * row, and edit callbacks stay inactive until that size is known.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import me.quanebex.colorprism2.creation.api.ProjectAssetId

/**
 * Adds one row per entry in items, in list order, with each row wrapped in a rounded,
 * high-contrast surface.
 */
internal fun LazyListScope.sceneAssetPickerItems(
    items: List<ProjectAssetId>,
    editingEnabled: Boolean,
    edit: SceneAssetEditState,
    onMove: (Int, Int) -> Unit,
) {
    // The position index is passed down so the drag gesture can report moves as (from, to)
    // positions through onMove.
    itemsIndexed(items) { index, assetId ->
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            SceneAssetPickerItemBody(
                index = index,
                assetId = assetId.value,
                editingEnabled = editingEnabled,
                edit = edit,
                onMove = onMove,
            )
        }
    }
}

@Composable
private fun SceneAssetPickerItemBody(
    index: Int,
    assetId: String,
    editingEnabled: Boolean,
    edit: SceneAssetEditState,
    onMove: (Int, Int) -> Unit,
) {
    // Keyed on assetId so a row reused for another asset forgets the old size; it stays null until
    // the thumbnail calls onSizeKnown.
    var sourceSize by remember(assetId) { mutableStateOf<IntSize?>(null) }

    // Before the source size is known, this returns without calling callback; otherwise it stores
    // the size in the shared dragSize first, then hands callback the current projection and that
    // size.
    fun editUi(
        callback: (SceneAssetUi) -> Unit,
    ) {
        val size = sourceSize ?: return
        edit.dragSize.value = size

        callback(
            SceneAssetUi(
                projection = edit.projection.value,
                size = size,
            )
        )
    }

    // Falls back to preview mode whenever editing is not active
    LaunchedEffect(edit.focusMode.value, edit.outsideTapSignal.value, editingEnabled) {
        // Reruns whenever a key changes, including a new outside-tap signal, and forces Preview
        // unless editing is enabled and the mode is already Editing.
        if (!editingEnabled || edit.focusMode.value != SceneAssetFocusMode.Editing) {
            edit.focusMode.value = SceneAssetFocusMode.Preview
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(
                if (edit.draggingId.value == assetId.toLong()) {
                    0.35f
                } else {
                    1f
                }
            )
    ) {
        SceneAssetPreviewThumbnail(
            assetId = assetId,
            projection = edit.projection.value,
            interactive = editingEnabled,
            exposeSize = editingEnabled,
            onSizeKnown = { sourceSize = it },
            showBounds = true,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .designSceneGesture(
                    enabled = editingEnabled,
                    active = edit.focusMode.value == SceneAssetFocusMode.Editing,
                    index = index,
                    draggingId = edit.draggingId,
                    onMove = onMove,
                    onEdit = edit.onEdit,
                    onActivate = {
                        edit.focusMode.value = SceneAssetFocusMode.Editing
                    },
                    onEditUi = ::editUi,
                )
        )

        // The editor appears only in Editing mode, and it receives sourceSize even while that size
        // is still null.
        if (edit.focusMode.value == SceneAssetFocusMode.Editing) {
            // Reset writes the identity projection into shared state and also reports it through
            // onEdit, so both the preview and the owner of the edits receive it.
            SceneAssetEditor(
                projection = edit.projection.value,
                size = sourceSize,
                showAll = edit.showAll.value,
                onShowAllChange = { edit.showAll.value = it },
                onChange = edit.onEdit,
                onReset = {
                    edit.projection.value = SceneAssetEditorDefaults.Identity
                    edit.onEdit(SceneAssetEditorDefaults.Identity)
                },
                onDelete = edit.onDelete,
            )
        }

        // Shows at most the first six characters of the id, and a shorter id is shown whole.
        Text(
            text = assetId.take(6),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp)
        )
    }
}
