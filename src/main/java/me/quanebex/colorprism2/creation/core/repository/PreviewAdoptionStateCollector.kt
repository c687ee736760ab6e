/*
 * Turns each outbox entity into a preview adoption operation state, giving the store the
 * clientOperationId held since construction, and forwards the result.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts preview-adoption outbox projections into API-owned operation snapshots. */
internal class PreviewAdoptionStateCollector(
    private val collector: FlowCollector<PreviewAdoptionOperationState?>,
    private val store: RoomCreationLocalStore,
    private val clientOperationId: String,
) : FlowCollector<OutboxCommandEntity?> {

    /**
     * A null entity emits null, so downstream values match upstream in order and count.
     */
    override suspend fun emit(value: OutboxCommandEntity?) {
        collector.emit(value?.let { store.toPreviewAdoptionOperationState(it, clientOperationId) })
    }
}
