/*
 * Lazily maps an outbox entity flow into generation submission operation states. Every upstream
 * value is routed through a GenerationStateCollector bound to this store and projectId.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts project-scoped generation outbox projections into API-owned operation snapshots. */
internal class GenerationStateFlow(
    private val upstream: Flow<OutboxCommandEntity?>,
    private val store: RoomCreationLocalStore,
    private val projectId: String,
) : Flow<GenerationSubmissionOperationState?> {

    /**
     * The upstream is collected anew on each call, in the caller's coroutine, with one downstream
     * emission per upstream value.
     */
    override suspend fun collect(collector: FlowCollector<GenerationSubmissionOperationState?>) {
        upstream.collect(GenerationStateCollector(collector, store, projectId))
    }
}
