/*
 * Adapts a pending-command collector to accept lists of outbox rows, converting each row through
 * the store before forwarding the list.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

internal class PendingCommandsCollector(
    private val collector: FlowCollector<List<PendingCreationCommand>>,
    private val store: RoomCreationLocalStore,
) : FlowCollector<List<OutboxCommandEntity>> {
    override suspend fun emit(value: List<OutboxCommandEntity>) {
        // Order and size are kept, and an empty list forwards an empty list.
        collector.emit(value.map(store::toPending))
    }
}
