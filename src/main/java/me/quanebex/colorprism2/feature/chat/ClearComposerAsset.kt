/*
 * Wraps a ChatViewModel as a function value that forwards each asset id to clearComposerAsset.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ProjectAssetId

class ClearComposerAsset(
    private val viewModel: ChatViewModel,
) : (ProjectAssetId) -> Unit {
    override fun invoke(id: ProjectAssetId) {
        viewModel.clearComposerAsset(id)
    }
}
