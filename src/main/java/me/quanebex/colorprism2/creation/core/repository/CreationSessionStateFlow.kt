/*
 * Presents an untyped flow of outbox rows as session operation states. Each collect call runs
 * upstream afresh through a new CreationSessionStateCollector.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState

public class CreationSessionStateFlow(
    public val flow: Flow<Any?>,
    public val store: RoomCreationLocalStore,
) : Flow<CreationSessionOperationState?> {
    /**
     * Suspends until upstream completes or fails, and adds no buffering of its own.
     */
    public override suspend fun collect(collector: FlowCollector<CreationSessionOperationState?>) {
        flow.collect(
            collector = CreationSessionStateCollector(
                downstream = collector,
                store = store,
            )
        )
    }
}
