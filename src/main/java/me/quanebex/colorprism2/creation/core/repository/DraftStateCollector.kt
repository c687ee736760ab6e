/*
 * Wraps a downstream collector so the store turns each upstream outbox entity into a draft
 * revision submission state before passing it on.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts durable draft outbox projections into API-owned operation snapshots. */
internal class DraftStateCollector(
    private val collector: FlowCollector<DraftRevisionSubmissionState?>,
    private val store: RoomCreationLocalStore,
) : FlowCollector<OutboxCommandEntity?> {

    /**
     * A null entity is forwarded as null without calling the store, so every upstream value yields
     * exactly one emission.
     */
    override suspend fun emit(value: OutboxCommandEntity?) {
        collector.emit(value?.let { store.toDraftRevisionSubmissionState(it) })
    }
}
