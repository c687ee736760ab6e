/*
 * Adapts a collector of album/project upload pairs to take PhotoUploadUiState values, turning each
 * one into an (upload, projectUpload) pair.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState

internal class PhotoUploadStateMapCollector<T>(
    private val collector: FlowCollector<Pair<AlbumUploadState?, ProjectAssetUploadState?>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Precondition: every value is a PhotoUploadUiState, or this cast throws; T itself is
        // never checked.
        val uploadState = value as PhotoUploadUiState
        collector.emit(
            uploadState.upload to uploadState.projectUpload,
        )
    }
}
