package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each story state to whether its phase waits to advance automatically.
class WaitingStateFlow(private val upstream: Flow<AlbumStoryUiState>) : Flow<Boolean> {
    /**
     * Each upstream state becomes exactly one Boolean, emitted in the same order.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream.collect(WaitingStateCollector(collector))
}
