/*
 * On each collection, collects the UI-state flow and emits its pending draft operation id, or
 * null, through ChatScreenDraftMapCollector.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ClientOperationId

internal class ChatScreenDraftMapFlow(
    private val flow: Flow<ChatUiState>
) : Flow<ClientOperationId?> {
    override suspend fun collect(collector: FlowCollector<ClientOperationId?>) {
        flow.collect(ChatScreenDraftMapCollector(collector))
    }
}
