/*
 * Retries the draft workspace refresh and sets audioOpen to false only when the retry succeeds.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.runtime.MutableState

import me.quanebex.colorprism2.creation.api.CreationResult

private suspend fun runRetryDraftWorkspaceRefresh(viewModel: ChatViewModel, audioOpen: MutableState<Boolean>) {
    val result = viewModel.retryDraftWorkspaceRefresh()
    // Any non-success result leaves audioOpen unchanged.
    if (result is CreationResult.Success) {
        audioOpen.value = false
    }
}
