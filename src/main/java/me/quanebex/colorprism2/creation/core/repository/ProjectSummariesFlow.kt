/*
 * Presents a flow of cached project row lists as a flow of project-summary lists, mapping through
 * the store each time the upstream emits.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.core.outbox.CachedProjectEntity

internal class ProjectSummariesFlow(
    private val upstream: Flow<List<CachedProjectEntity>>,
    private val store: RoomCreationLocalStore,
) : Flow<List<ProjectSummary>> {
    override suspend fun collect(collector: FlowCollector<List<ProjectSummary>>) {
        // Each collect call starts a fresh upstream collection.
        upstream.collect(ProjectSummariesCollector(collector, store))
    }
}
