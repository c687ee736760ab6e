/*
 * Renders one creation card in a lazy grid cell by looking up its model by index and wiring its
 * open action to the version or draft callbacks.
 */
package me.quanebex.colorprism2.feature.creations

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

internal class GridCardContent(
    private val items: List<*>,
    private val coverLoader: CreationCoverLoader,
    private val coverRefreshRequest: Int,
    private val onOpenVersion: (ProjectId, VersionId) -> Unit,
    private val onOpenDraft: (ProjectId) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Each rendered index must hold a CreationCardModel, or the cast throws.
        val model = items[index] as CreationCardModel
        val loader = coverLoader
        val refreshRequest = coverRefreshRequest
        // Keyed on the model and both callbacks, so the action is rebuilt only when one of them
        // changes.
        val openAction = remember(model, onOpenVersion, onOpenDraft) {
            OpenCreationCardAction(model, onOpenDraft, onOpenVersion)
        }
        CreationCard(
            model = model,
            coverLoader = loader,
            coverRefreshRequest = refreshRequest,
            onOpen = openAction,
        )
    }
}
