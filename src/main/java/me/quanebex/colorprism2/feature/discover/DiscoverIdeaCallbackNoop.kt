/*
 * Callback taking text and an IdeaId that ignores both and does nothing.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.IdeaId

internal object DiscoverIdeaCallbackNoop : Function2<String, IdeaId, Unit> {
    override fun invoke(text: String, ideaId: IdeaId) {}
}
