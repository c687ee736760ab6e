/*
 * Renders one resolved-media grid cell by casting the indexed item to SelectedMedia and passing
 * its display name and kind to MediaCard, so items must hold only SelectedMedia.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import me.quanebex.colorprism2.photo.api.SelectedMedia

/** Content lambda for one resolved media card. */
private class MediaItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val media = items[index] as SelectedMedia
        MediaCard(
            index = index,
            displayName = media.displayName,
            kind = media.kind,
        )
    }
}
