/*
 * Accepts a project upload state for the current selection, saves its operation id and stores it
 * in the upload UI state.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.lifecycle.SavedStateHandle

import kotlinx.coroutines.flow.update

import me.quanebex.colorprism2.creation.api.ProjectAssetUploadState

internal suspend fun PhotoSelectionViewModel.syncProjectUpload(
    state: ProjectAssetUploadState?,
    savedStateHandle: SavedStateHandle
) {
    // Ignores a null state and any upload tied to another selection.
    if (state?.selectionId == null || state.selectionId != selection.id) return

    savedStateHandle["project_upload_operation_id"] = state.clientOperationId.value

    mutableUploadUiState.update { current ->
        withProjectSelectionGuard(
            current.copy(projectUpload = state)
        )
    }
}
