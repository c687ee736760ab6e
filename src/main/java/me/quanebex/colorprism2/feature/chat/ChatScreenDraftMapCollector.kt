/*
 * Reduces each UI state to the operation id of a draft mutation still pending delivery or awaiting
 * the workspace, and null for any other state.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ClientOperationId

internal class ChatScreenDraftMapCollector(
    private val collector: FlowCollector<ClientOperationId?>
) : FlowCollector<ChatUiState> {
    override suspend fun emit(value: ChatUiState) {
        // Only draft mutations still waiting on the server carry an operation id.
        val operationId: ClientOperationId? = when (val mutation = value.draftMutation) {
            is DraftMutationState.PendingDelivery -> mutation.clientOperationId
            is DraftMutationState.AwaitingWorkspace -> mutation.clientOperationId
            else -> null
        }
        // One emission per state, so repeated states repeat the same id or null.
        collector.emit(operationId)
    }
}
