/*
 * Presents an outbox entity flow as a flow of draft revision submission states. Nothing runs until
 * collect, which then drives the upstream into a DraftStateCollector.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts durable draft outbox projections into API-owned operation snapshots. */
internal class DraftStateFlow(
    private val upstream: Flow<OutboxCommandEntity?>,
    private val store: RoomCreationLocalStore,
) : Flow<DraftRevisionSubmissionState?> {

    /**
     * Each call builds a fresh adapter and collects upstream again, in the caller's coroutine.
     */
    override suspend fun collect(collector: FlowCollector<DraftRevisionSubmissionState?>) {
        upstream.collect(DraftStateCollector(collector, store))
    }
}
