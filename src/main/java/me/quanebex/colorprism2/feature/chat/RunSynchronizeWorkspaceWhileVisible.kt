/*
 * Suspend wrapper that runs ChatViewModel.synchronizeWorkspaceWhileVisible until it returns.
 */
package me.quanebex.colorprism2.feature.chat

private suspend fun runSynchronizeWorkspaceWhileVisible(viewModel: ChatViewModel) {
    viewModel.synchronizeWorkspaceWhileVisible()
}
