/*
 * An asset-id callback that first toggles that asset in the view model's composer, then requests
 * focus through the given FocusRequester.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.ui.focus.FocusRequester

import me.quanebex.colorprism2.creation.api.ProjectAssetId

internal class ToggleAssetAction(
    private val viewModel: ChatViewModel,
    private val composerFocusRequester: FocusRequester
) : (ProjectAssetId) -> Unit {
    override operator fun invoke(assetId: ProjectAssetId) {
        viewModel.toggleComposerAsset(assetId)
        composerFocusRequester.requestFocus()
    }
}
