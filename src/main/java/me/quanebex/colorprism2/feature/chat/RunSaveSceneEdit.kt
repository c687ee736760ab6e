/*
 * Suspend wrapper that waits until ChatViewModel.saveSceneEdit finishes.
 */
package me.quanebex.colorprism2.feature.chat

private suspend fun runSaveSceneEdit(viewModel: ChatViewModel) {
    viewModel.saveSceneEdit()
}
