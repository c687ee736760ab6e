/*
 * Suspend wrapper that waits until ChatViewModel.saveSceneAssetEdit finishes.
 */
package me.quanebex.colorprism2.feature.chat

private suspend fun runSaveSceneAssetEdit(viewModel: ChatViewModel) {
    viewModel.saveSceneAssetEdit()
}
