/*
 * Exposes preview adoption states for one client operation by collecting a flow of nullable outbox
 * rows through a PreviewAdoptionStateCollector. Unlike the sibling flows, upstream here is typed
 * as OutboxCommandEntity? rather than Any?.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

public class PreviewAdoptionStateFlow(
    public val flow: Flow<OutboxCommandEntity?>,
    public val store: RoomCreationLocalStore,
    public val clientOperationId: String,
) : Flow<PreviewAdoptionOperationState?> {
    /**
     * Every collect builds a new collector bound to the same clientOperationId, so concurrent
     * collections never share one.
     */
    public override suspend fun collect(collector: FlowCollector<PreviewAdoptionOperationState?>) {
        flow.collect(
            collector = PreviewAdoptionStateCollector(
                collector = collector,
                store = store,
                clientOperationId = clientOperationId,
            )
        )
    }
}
