/*
 * Mirrors the selection's local assets into the upload UI state as both an id list and the full
 * assets, then passes the copy through the project selection guard.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.update

import me.quanebex.colorprism2.photo.api.PhotoSelectionState

internal suspend fun PhotoSelectionViewModel.syncLocalAssets(state: PhotoSelectionState) {
    mutableUploadUiState.update { current ->
        withProjectSelectionGuard(
            current.copy(
            selectedLocalAssetIds = state.localAssets.map { it.id },
            selectedAssets = state.localAssets,
            )
        )
    }
}
