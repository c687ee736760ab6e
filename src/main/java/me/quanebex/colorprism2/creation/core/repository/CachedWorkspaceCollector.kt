/*
 * Wraps a workspace collector so it accepts cached workspace rows, decoding each row's JSON before
 * forwarding it.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.FlowCollector

import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.core.outbox.CachedWorkspaceEntity

internal class CachedWorkspaceCollector(
    private val collector: FlowCollector<ProjectWorkspace?>,
) : FlowCollector<CachedWorkspaceEntity?> {
    override suspend fun emit(value: CachedWorkspaceEntity?) {
        // A null row forwards null without calling decode.
        collector.emit(value?.workspaceJson?.let(CreationCacheCodec::decode))
    }
}
