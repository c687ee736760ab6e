/*
 * A suspend action that calls the chat view model's sendMessage with no arguments.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

internal class SendMessageAction(
    private val viewModel: ChatViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.sendMessage()
    }
}
