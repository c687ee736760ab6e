package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.PlanningEvent

/**
 * Forwards planning events downstream as UI events, skipping those without a UI counterpart.
 */
class ChatViewModelEventCollector(
    private val collector: FlowCollector<PlanningStreamEvent>,
) : FlowCollector<PlanningEvent> {
    override suspend fun emit(value: PlanningEvent) {
        // Events that map to null are dropped, so downstream may see fewer events than upstream.
        val event = value.toUiEvent()
        if (event != null) {
            collector.emit(event)
        }
    }
}
