/*
 * Presents a flow of outbox row lists as a flow of pending-command lists, converting through the
 * shared store on every emission.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

internal class PendingCommandsFlow(
    private val upstream: Flow<List<OutboxCommandEntity>>,
    private val store: RoomCreationLocalStore,
) : Flow<List<PendingCreationCommand>> {
    override suspend fun collect(collector: FlowCollector<List<PendingCreationCommand>>) {
        // Each collect call re-collects the upstream with a new adapter.
        upstream.collect(PendingCommandsCollector(collector, store))
    }
}
