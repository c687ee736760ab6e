/*
 * Works like map on a flow of PhotoUploadUiState, producing (upload, projectUpload) pairs by
 * wrapping each downstream collector in PhotoUploadStateMapCollector.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState

internal class PhotoUploadStateMapFlow(
    private val upstream: Flow<PhotoUploadUiState>,
) : Flow<Pair<AlbumUploadState?, ProjectAssetUploadState?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<AlbumUploadState?, ProjectAssetUploadState?>>,
    ) {
        // Each collect call starts its own collection of upstream, and nothing is cached between
        // collectors.
        upstream.collect(PhotoUploadStateMapCollector(collector))
    }
}
