/*
 * Each call launches a new coroutine in the given scope that toggles the idea's favorite on the
 * view model, so invoke returns before the toggle finishes.
 */
package me.quanebex.colorprism2.feature.discover

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.quanebex.colorprism2.creation.api.IdeaId

internal class DiscoverToggleFavoriteHandler(
    private val scope: CoroutineScope,
    private val holder: DiscoverViewModel,
) : (IdeaId) -> Unit {
    override fun invoke(id: IdeaId) {
        scope.launch {
            holder.toggleFavorite(id)
        }
    }
}
