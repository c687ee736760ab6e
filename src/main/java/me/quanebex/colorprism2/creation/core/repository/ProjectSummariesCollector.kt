/*
 * Adapts a project-summary collector to accept lists of cached project rows, mapping each row to a
 * summary through the store.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.core.outbox.CachedProjectEntity

internal class ProjectSummariesCollector(
    private val collector: FlowCollector<List<ProjectSummary>>,
    private val store: RoomCreationLocalStore,
) : FlowCollector<List<CachedProjectEntity>> {
    override suspend fun emit(value: List<CachedProjectEntity>) {
        // Order and length are preserved.
        collector.emit(value.map(store::toDomain))
    }
}
