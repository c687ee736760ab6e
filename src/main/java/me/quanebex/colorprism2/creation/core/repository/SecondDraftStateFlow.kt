/*
 * Wraps an outbox entity flow so that collecting it yields draft revision submission states, each
 * built by a SecondDraftStateCollector with the held store.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts durable draft outbox projections into API-owned operation snapshots. */
internal class SecondDraftStateFlow(
    private val upstream: Flow<OutboxCommandEntity?>,
    private val store: RoomCreationLocalStore,
) : Flow<DraftRevisionSubmissionState?> {

    /**
     * Every collect call starts a separate upstream collection with a new adapter.
     */
    override suspend fun collect(collector: FlowCollector<DraftRevisionSubmissionState?>) {
        upstream.collect(SecondDraftStateCollector(collector, store))
    }
}
