/*
 * Receives client operation ids and hands each one to the view model, which reconciles the pending
 * draft revision against it.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ClientOperationId

private class ChatScreenDraftCollector<T>(
    private val viewModel: ChatViewModel
) : FlowCollector<ClientOperationId> {
    override suspend fun emit(value: ClientOperationId) {
        viewModel.reconcilePendingDraftRevision(value)
    }
}
