/*
 * Holds the editable audio settings draft for one project as a StateFlow and turns a save into a
 * single CreateDraftRevision submission. updateDraft and onRevisionChanged only change state. save
 * checks the phase and the revision, validates locally, sets the phase to SUBMITTING, calls the
 * supplied submit function and then settles the phase to SAVED, FAILED or EDITING. A mutex lets
 * only one save run at a time, and an edit counter lets a finishing save see whether the draft was
 * replaced while it waited. Newer revisions must be passed in through onRevisionChanged so that
 * saves against a stale base are reported as conflicts.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

import me.quanebex.colorprism2.creation.api.AudioSceneSource
import me.quanebex.colorprism2.creation.api.AudioSettingsRequest
import me.quanebex.colorprism2.creation.api.AudioSettingsValidator
import me.quanebex.colorprism2.creation.api.BgmTrack
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.OutputSettingsRequest
import me.quanebex.colorprism2.creation.api.ProjectId

/**
 * Gates audio setting changes behind local validation before submitting them
 * as a CreateDraftRevision action. Saves requested while a submission is in
 * flight return AlreadySaving.
 */
class AudioSettingsStateHolder(
    private val projectId: String,
    initialRevision: Long,
    initialSettings: AudioSettingsRequest,
    private val sceneSources: List<AudioSceneSource>,
    private val bgmCatalog: List<BgmTrack>,
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    /**
     * Construction fails with IllegalArgumentException for a zero or negative revision, so every
     * state starts with base and current revision at least 1.
     */
    init { require(initialRevision >= 1L) { "Audio settings require a positive base revision" } }

    private val mutableState = MutableStateFlow(
        AudioSettingsUiState(
            baseRevision = initialRevision,
            currentRevision = initialRevision,
            draft = initialSettings,
        ),
    )
    val state: StateFlow<AudioSettingsUiState> = mutableState.asStateFlow()
    /**
     * Taken with tryLock rather than lock, so a concurrent save returns AlreadySaving at once
     * instead of waiting in a queue.
     */
    private val saveMutex = Mutex()

    // Bumped on every edit so a finished save can tell whether the draft changed meanwhile.
    private var editGeneration = 0L

    fun onRevisionChanged(revision: Long) {
        require(revision >= 1L) { "Audio settings require a positive current revision" }
        val state = mutableState.value
        // The revision only moves forward: with currentRevision 5, a call with 4 or 5 is ignored
        // and a call with 6 raises it to 6. baseRevision is left alone, so any rise makes the next
        // save a conflict.
        if (revision <= state.currentRevision) return
        mutableState.value = state.copy(currentRevision = revision)
    }

    fun updateDraft(settings: AudioSettingsRequest) {
        // Any edit clears issues, failure, receipt and the last action and returns to EDITING,
        // which also lets a new save start after SAVED or FAILED.
        editGeneration++
        mutableState.value = mutableState.value.copy(
            draft = settings,
            issues = emptyList(),
            phase = AudioSettingsPhase.EDITING,
            failure = null,
            receipt = null,
            lastAction = null,
        )
    }

    suspend fun save(
        currentRevision: Long = state.value.currentRevision,
        submit: suspend (CreationAction.CreateDraftRevision) -> CreationResult<CommandReceipt>,
    ): AudioSettingsSaveResult = if (!saveMutex.tryLock()) AudioSettingsSaveResult.AlreadySaving else try {
        val initial = mutableState.value
        when (initial.phase) {
            AudioSettingsPhase.SUBMITTING -> return AudioSettingsSaveResult.AlreadySaving
            AudioSettingsPhase.SAVED -> return AudioSettingsSaveResult.AlreadySaved
            AudioSettingsPhase.EDITING, AudioSettingsPhase.FAILED -> Unit
        }
        // Example: base 3 and stored current 3, with the caller passing 5, gives
        // RevisionConflict(3, 5). Stored current 4 with the caller passing 3 gives
        // RevisionConflict(3, 4).
        if (currentRevision != initial.baseRevision || initial.currentRevision != initial.baseRevision) {
            return AudioSettingsSaveResult.RevisionConflict(
                initial.baseRevision,
                maxOf(currentRevision, initial.currentRevision),
            )
        }

        // Invalid drafts never reach submit; their issues are stored in state and returned, and
        // the phase stays EDITING.
        val issues = AudioSettingsValidator.validate(initial.draft, sceneSources, bgmCatalog)
        if (!issues.isValid) {
            mutableState.value = initial.copy(
                issues = issues.issues,
                phase = AudioSettingsPhase.EDITING,
                failure = null,
                receipt = null,
            )
            return AudioSettingsSaveResult.Invalid(issues.issues)
        }

        val action = CreationAction.CreateDraftRevision(
            projectId = ProjectId(projectId),
            expectedRevision = initial.baseRevision,
            operations = listOf(DraftOperation.SetOutputSettings(OutputSettingsRequest(initial.draft))),
            clientOperationId = clientOperationIdFactory(),
        )
        // Captured before submitting so that edits made while submit is suspended can be detected
        // afterwards.
        val generation = editGeneration
        mutableState.value = initial.copy(
            issues = emptyList(),
            phase = AudioSettingsPhase.SUBMITTING,
            failure = null,
            receipt = null,
            lastAction = action,
        )
        val result = try {
            submit(action)
        } catch (cancellation: CancellationException) {
            // The phase is reset from SUBMITTING only when no edit happened, because updateDraft
            // already set EDITING. The cancellation is rethrown so the coroutine still ends.
            if (editGeneration == generation) {
                mutableState.value = mutableState.value.copy(phase = AudioSettingsPhase.EDITING)
            }
            throw cancellation
        } catch (throwable: Exception) {
            // Any other exception from submit becomes an Unknown failure instead of propagating to
            // the caller.
            CreationResult.Failure(CreationFailure.Unknown(null))
        }

        val latest = mutableState.value
        // If the draft was edited or a newer revision arrived in the meantime, the state is not
        // marked SAVED or FAILED. The phase returns to EDITING while the caller still receives the
        // submit outcome.
        if (editGeneration != generation || latest.currentRevision != initial.baseRevision) {
            mutableState.value = latest.copy(
                phase = AudioSettingsPhase.EDITING,
                failure = null,
                receipt = null,
            )
            return when (result) {
                is CreationResult.Success -> AudioSettingsSaveResult.Submitted(action, result.value)
                is CreationResult.Failure -> AudioSettingsSaveResult.Failed(result.reason)
            }
        }

        return when (result) {
            is CreationResult.Success -> {
                // The receipt is kept in state, and later saves return AlreadySaved until the next
                // updateDraft.
                mutableState.value = latest.copy(
                    phase = AudioSettingsPhase.SAVED,
                    failure = null,
                    receipt = result.value,
                )
                AudioSettingsSaveResult.Submitted(action, result.value)
            }
            is CreationResult.Failure -> {
                mutableState.value = latest.copy(
                    phase = AudioSettingsPhase.FAILED,
                    failure = result.reason,
                    receipt = null,
                )
                AudioSettingsSaveResult.Failed(result.reason)
            }
        }
    } finally {
        saveMutex.unlock()
    }
}
