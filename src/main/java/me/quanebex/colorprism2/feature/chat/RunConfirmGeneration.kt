/*
 * Suspend wrapper that waits until ChatViewModel.confirmGeneration finishes.
 */
package me.quanebex.colorprism2.feature.chat

private suspend fun runConfirmGeneration(viewModel: ChatViewModel) {
    viewModel.confirmGeneration()
}
