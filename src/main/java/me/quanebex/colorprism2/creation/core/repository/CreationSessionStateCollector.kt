/*
 * Converts each outbox row from upstream into a session operation state through the store and
 * emits it downstream. Absent rows stay null and skip the store.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

public class CreationSessionStateCollector(
    public val downstream: FlowCollector<CreationSessionOperationState?>,
    public val store: RoomCreationLocalStore,
) : FlowCollector<Any?> {
    public override suspend fun emit(value: Any?) {
        // A non-null value of any other type throws ClassCastException here, so upstream may emit
        // only OutboxCommandEntity or null.
        val entity = value as OutboxCommandEntity?
        downstream.emit(
            value = entity?.let { item -> store.toSessionOperationState(item) },
        )
    }
}
