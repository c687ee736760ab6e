/*
 * Defines the analysis work callers can run on a selection or across the library, and the
 * per-selection state they can observe as a Flow. Several members have defaults that only
 * delegate: bindUploadedSelection passes the selection's id to bindUploadedAssets,
 * reconcileRestoredLibrary calls restoreClusters, and requestRetry calls retry.
 */
package me.quanebex.colorprism2.photo.api.tagging

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.model.Photo

interface PhotoAnalysisRepository {
    val modelVersion: String

    fun observe(selectionId: PhotoSelectionId): Flow<SelectionAnalysisState>

    suspend fun librarySnapshot(): List<AnalysisLibraryCluster>

    suspend fun analyzeSelection(selection: PhotoSelection)

    suspend fun analyzeLibraryBatch(photos: List<Photo>)

    /**
     * Does nothing unless overridden. The assets map pairs each local asset id with a String.
     */
    suspend fun bindUploadedAssets(selectionId: PhotoSelectionId, assets: Map<LocalAssetId, String>) = Unit

    suspend fun bindUploadedSelection(selection: PhotoSelection, assets: Map<LocalAssetId, String>) {
        bindUploadedAssets(selection.id, assets)
    }

    suspend fun restoreClusters(clusters: List<AnalysisLibraryCluster>)

    suspend fun reconcileRestoredLibrary(clusters: List<AnalysisLibraryCluster>) = restoreClusters(clusters)

    suspend fun retry(selection: PhotoSelection, localAssetId: LocalAssetId)

    suspend fun requestRetry(selection: PhotoSelection, localAssetId: LocalAssetId) = retry(selection, localAssetId)

    suspend fun continueWithoutAnalysis(selectionId: PhotoSelectionId, localAssetId: LocalAssetId, sourceSha256: String)

    suspend fun setPaused(paused: Boolean)

    /**
     * Defaults to false unless an implementation overrides it.
     */
    val usesUploadedAssets: Boolean get() = false
}
