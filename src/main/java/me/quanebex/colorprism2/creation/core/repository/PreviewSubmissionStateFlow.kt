/*
 * Adapts an untyped flow of outbox rows into preview submission states scoped to one
 * clientOperationId, which is handed unchanged to the store on every conversion.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState

public class PreviewSubmissionStateFlow(
    public val flow: Flow<Any?>,
    public val store: RoomCreationLocalStore,
    public val clientOperationId: String,
) : Flow<PreviewSubmissionOperationState?> {
    /**
     * Each collection creates its own PreviewSubmissionStateCollector and runs upstream anew, so
     * states arrive in upstream order.
     */
    public override suspend fun collect(collector: FlowCollector<PreviewSubmissionOperationState?>) {
        flow.collect(
            collector = PreviewSubmissionStateCollector(
                downstream = collector,
                store = store,
                clientOperationId = clientOperationId,
            )
        )
    }
}
