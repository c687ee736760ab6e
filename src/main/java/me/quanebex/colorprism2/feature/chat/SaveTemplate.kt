/*
 * Saves the current workspace as a template; on success it closes the save prompt and opens the
 * saved notice.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun saveTemplate(
    holder: TemplateSaveStateHolder,
    state: State<ChatUiState>,
    templateSavePrompt: MutableState<Boolean>,
    templateSaveNoticeOpen: MutableState<Boolean>,
) {
    val uiState = state.value
    // Without a workspace nothing is saved and both flags stay unchanged.
    val workspace = uiState.workspace ?: return
    val version = templateSaveInput(workspace)
    val saved = holder.save(version)
    // A null result keeps the prompt open and shows no notice.
    if (saved != null) {
        templateSavePrompt.value = false
        templateSaveNoticeOpen.value = true
    }
}
