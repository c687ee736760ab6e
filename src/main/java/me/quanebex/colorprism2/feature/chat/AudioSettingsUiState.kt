/*
 * Holds an audio settings draft with the revision it started from and the latest known revision,
 * plus its issues, current phase, last failure, receipt and the last draft-revision action.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.AudioSettingsIssue
import me.quanebex.colorprism2.creation.api.AudioSettingsRequest
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure

data class AudioSettingsUiState(
    val baseRevision: Long,
    val currentRevision: Long,
    val draft: AudioSettingsRequest,
    val issues: List<AudioSettingsIssue> = emptyList(),
    val phase: AudioSettingsPhase = AudioSettingsPhase.EDITING,
    val failure: CreationFailure? = null,
    val receipt: CommandReceipt? = null,
    val lastAction: CreationAction.CreateDraftRevision? = null,
)
