/*
 * Turns a PlanningEvent flow into a PlanningStreamEvent flow. Each collect runs the source once
 * through ChatViewModelEventCollector, which drops events that have no UI form.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.PlanningEvent

class ChatViewModelStreamEvents(
    private val source: Flow<PlanningEvent>,
) : Flow<PlanningStreamEvent> {
    override suspend fun collect(collector: FlowCollector<PlanningStreamEvent>) {
        source.collect(ChatViewModelEventCollector(collector))
    }
}
