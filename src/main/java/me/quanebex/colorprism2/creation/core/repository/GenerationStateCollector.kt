/*
 * Converts each outbox entity into a generation submission operation state for the project fixed
 * at construction, then forwards it to the wrapped collector.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity

/** Adapts project-scoped generation outbox projections into API-owned operation snapshots. */
internal class GenerationStateCollector(
    private val collector: FlowCollector<GenerationSubmissionOperationState?>,
    private val store: RoomCreationLocalStore,
    private val projectId: String,
) : FlowCollector<OutboxCommandEntity?> {

    /**
     * Null stays null and skips the store, and every non-null value is converted with the same
     * projectId.
     */
    override suspend fun emit(value: OutboxCommandEntity?) {
        collector.emit(value?.let { store.toGenerationSubmissionOperationState(it, projectId) })
    }
}
