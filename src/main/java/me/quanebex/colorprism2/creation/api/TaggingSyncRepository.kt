/*
 * Declares suspending calls that back up and restore the cluster library and sync one asset's
 * analysis snapshot, each returning a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot

interface TaggingSyncRepository {
    /**
     * Sends expectedVersion alongside the clusters; restoreLibrary returns a version of the same
     * Long type.
     */
    suspend fun backupLibrary(
        clusters: List<AnalysisLibraryCluster>,
        expectedVersion: Long,
    ): CreationResult<Unit>

    suspend fun restoreLibrary(): CreationResult<TaggingLibrarySnapshot>

    suspend fun syncAsset(
        assetId: String,
        snapshot: AssetAnalysisSnapshot,
    ): CreationResult<Unit>
}
