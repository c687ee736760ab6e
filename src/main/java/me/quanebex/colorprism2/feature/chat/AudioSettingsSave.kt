/*
 * Saves the audio settings through the holder using the given submit function. It calls onSaved
 * only when the result is Submitted.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationResult

internal suspend fun saveAudioSettings(
    holder: AudioSettingsStateHolder,
    submit: suspend (CreationAction.CreateDraftRevision) -> CreationResult<CommandReceipt>,
    onSaved: () -> Unit,
) {
    // The issue time is left at the holder's default.
    when (holder.save(submit = submit)) {
        is AudioSettingsSaveResult.Submitted -> onSaved()
        else -> Unit
    }
}
