/*
 * A suspend action that has the chat view model retry refreshing the draft workspace.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

internal class RetryDraftWorkspaceRefreshAction(private val viewModel: ChatViewModel) {

    suspend fun invoke(scope: CoroutineScope) {
        viewModel.retryDraftWorkspaceRefresh()
    }
}
