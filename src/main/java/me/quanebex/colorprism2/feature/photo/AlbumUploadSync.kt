/*
 * Stores the latest album upload state, possibly null, in the view model's upload UI state.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.update

import me.quanebex.colorprism2.creation.api.AlbumUploadState

internal suspend fun PhotoSelectionViewModel.syncAlbumUpload(state: AlbumUploadState?) {
    mutableUploadUiState.update { current ->
        current.copy(upload = state)
    }
}
