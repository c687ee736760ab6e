/*
 * Forwards each outbox entity to the wrapped collector after the store converts it into a draft
 * revision submission state, using the same conversion call as DraftStateCollector.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts durable draft outbox projections into API-owned operation snapshots. */
internal class SecondDraftStateCollector(
    private val collector: FlowCollector<DraftRevisionSubmissionState?>,
    private val store: RoomCreationLocalStore,
) : FlowCollector<OutboxCommandEntity?> {

    /**
     * Null passes through as null without a store call.
     */
    override suspend fun emit(value: OutboxCommandEntity?) {
        collector.emit(value?.let { store.toDraftRevisionSubmissionState(it) })
    }
}
