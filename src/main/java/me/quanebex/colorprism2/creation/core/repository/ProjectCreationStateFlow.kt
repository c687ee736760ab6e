/*
 * Presents an untyped flow of outbox rows as project creation states. Each collect runs upstream
 * once through a fresh ProjectCreationStateCollector.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState

public class ProjectCreationStateFlow(
    public val flow: Flow<Any?>,
    public val store: RoomCreationLocalStore,
) : Flow<ProjectCreationOperationState?> {
    /**
     * Returns only when upstream completes, and errors from the cast or the store propagate to the
     * caller.
     */
    public override suspend fun collect(collector: FlowCollector<ProjectCreationOperationState?>) {
        flow.collect(
            collector = ProjectCreationStateCollector(
                downstream = collector,
                store = store,
            )
        )
    }
}
