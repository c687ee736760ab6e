package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState

/**
 * Cold wrapper: nothing runs until collected, and each collect call re-collects the upstream
 * through its own new collector.
 */
public class PreviewAdoptionStateFlow(
    public val flow: Flow<Any?>,
    public val store: RoomCreationLocalStore,
    public val clientOperationId: String,
) : Flow<PreviewAdoptionOperationState?> {
    public override suspend fun collect(collector: FlowCollector<PreviewAdoptionOperationState?>) {
        flow.collect(
            collector = PreviewAdoptionStateCollector(
                downstream = collector,
                store = store,
                clientOperationId = clientOperationId,
            )
        )
    }
}
