/*
 * A suspend action that asks the chat view model to request a generation quote.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope

internal class RequestGenerationQuoteAction(
    private val viewModel: ChatViewModel
) {
    suspend fun invoke(scope: CoroutineScope) {
        viewModel.requestGenerationQuote()
    }
}
