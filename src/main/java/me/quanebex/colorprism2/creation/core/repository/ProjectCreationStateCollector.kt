/*
 * Maps each outbox row to a project creation operation state through the store and emits it
 * downstream. Null is forwarded unchanged.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

public class ProjectCreationStateCollector(
    public val downstream: FlowCollector<ProjectCreationOperationState?>,
    public val store: RoomCreationLocalStore,
) : FlowCollector<Any?> {
    public override suspend fun emit(value: Any?) {
        // Any non-null value that is not an OutboxCommandEntity throws ClassCastException here.
        val entity = value as OutboxCommandEntity?
        downstream.emit(
            value = entity?.let { item -> store.toProjectOperationState(item) },
        )
    }
}
