/*
 * Turns each upstream outbox row into a preview submission state for a fixed client operation id
 * and emits it downstream. Null rows pass through as null and never reach the store.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

public class PreviewSubmissionStateCollector(
    public val downstream: FlowCollector<PreviewSubmissionOperationState?>,
    public val store: RoomCreationLocalStore,
    public val clientOperationId: String,
) : FlowCollector<Any?> {
    public override suspend fun emit(value: Any?) {
        // Upstream must emit only OutboxCommandEntity or null, because any other value fails this
        // cast.
        val entity = value as OutboxCommandEntity?
        downstream.emit(
            value = entity?.let { item ->
                store.toPreviewSubmissionOperationState(
                    entity = item,
                    clientOperationId = clientOperationId,
                )
            },
        )
    }
}
