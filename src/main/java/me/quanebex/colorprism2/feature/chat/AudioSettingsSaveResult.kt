/*
 * Lists the outcomes of one audio settings save: a submitted draft revision with its receipt,
 * local validation issues, a submit failure, a revision conflict, or a save that was refused
 * because one is already running or already done.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.AudioSettingsIssue
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure

sealed interface AudioSettingsSaveResult {
    data class Submitted(
        val action: CreationAction.CreateDraftRevision,
        val receipt: CommandReceipt,
    ) : AudioSettingsSaveResult

    data class Invalid(
        val issues: List<AudioSettingsIssue>,
    ) : AudioSettingsSaveResult

    data class Failed(
        val reason: CreationFailure,
    ) : AudioSettingsSaveResult

    /**
     * Holds the revision the draft was based on and the higher of the two current revisions that
     * were compared.
     */
    data class RevisionConflict(
        val baseRevision: Long,
        val currentRevision: Long,
    ) : AudioSettingsSaveResult

    data object AlreadySaving : AudioSettingsSaveResult

    data object AlreadySaved : AudioSettingsSaveResult
}
