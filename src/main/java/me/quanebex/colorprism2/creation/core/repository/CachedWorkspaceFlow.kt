/*
 * Presents a flow of cached workspace rows as a flow of decoded workspaces, and each collect call
 * collects the upstream anew.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.core.outbox.CachedWorkspaceEntity

internal class CachedWorkspaceFlow(
    private val upstream: Flow<CachedWorkspaceEntity?>,
) : Flow<ProjectWorkspace?> {
    override suspend fun collect(collector: FlowCollector<ProjectWorkspace?>) {
        // A fresh adapter wraps each downstream collector.
        upstream.collect(CachedWorkspaceCollector(collector))
    }
}
