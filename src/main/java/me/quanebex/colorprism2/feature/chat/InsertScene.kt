/*
 * Suspending helper that only calls ChatViewModel.insertScene with no arguments.
 */
package me.quanebex.colorprism2.feature.chat

suspend fun insertScene(
    viewModel: ChatViewModel,
) {
    viewModel.insertScene()
}
