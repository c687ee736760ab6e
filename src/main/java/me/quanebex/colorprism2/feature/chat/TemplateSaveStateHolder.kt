/*
 * Runs template saves through a repository and publishes their progress as a StateFlow of
 * TemplateSaveUiState. save checks the input, keeps it with a client operation id in pending, and
 * hands it to execute, which sets SAVING, calls the repository and maps the result into state. A
 * mutex serializes save and retry. Pending and the retry flag survive repository failures, so
 * retry or an equal save resends the same operation id. They are cleared on success or on a
 * validation failure.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreatedTemplate
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.TemplateRepository

class TemplateSaveStateHolder(
    private val repository: TemplateRepository,
    private val operationIdFactory: () -> ClientOperationId = {
        ClientOperationId("template-save-${UUID.randomUUID()}")
    },
) {
    // Each transition replaces the whole state, so fields from an earlier phase never carry over.
    private val mutableState = MutableStateFlow(TemplateSaveUiState())
    val state: StateFlow<TemplateSaveUiState> = mutableState.asStateFlow()
    // Guards pending, retryAvailable and state changes; save skips when the lock is held, retry
    // waits for it.
    private val mutex = Mutex()
    // Last request sent but not confirmed saved, reused so its operation id is not regenerated.
    private var pending: PendingTemplateSave? = null
    // True only after a Failure whose reason is Offline or Unknown; it gates retry.
    private var retryAvailable = false

    // Returns null while a save is running (a second tap does not wait for the first), when input
    // is missing or invalid, or when the repository fails.
    suspend fun save(input: TemplateSaveInput?): CreatedTemplate? = if (mutex.isLocked) null else mutex.withLock {
        if (mutableState.value.phase == TemplateSavePhase.SAVING) return null
        if (input == null) return fail(CreationFailure.Rejected("draft_required", null, "open_draft"))
        // For example, six media requirements or a whitespace-only rhythm fail here, and fail also
        // drops pending, so the next valid save gets a new id.
        if (!input.isValid()) return fail(CreationFailure.Rejected("template_requirements_invalid", null, "adjust_draft"))

        // Saving the same input again reuses the pending operation id.
        val request = pending?.takeIf { it.input == input } ?: PendingTemplateSave(input, operationIdFactory())
            .also { pending = it }
        // Runs with the lock still held. Example: a first save creates id A and fails offline;
        // saving equal input sends A again, while changed input replaces pending with a new id.
        return execute(request)
    }

    // Resends pending with its original operation id, only if the last repository failure allowed
    // retry.
    suspend fun retry(): CreatedTemplate? = mutex.withLock {
        val request = pending
        if (!retryAvailable || mutableState.value.phase == TemplateSavePhase.SAVING || request == null) return null
        execute(request)
    }

    private suspend fun execute(request: PendingTemplateSave): CreatedTemplate? {
        // Clears any earlier failure or saved template while the call runs.
        mutableState.value = TemplateSaveUiState(phase = TemplateSavePhase.SAVING)
        val result = try {
            repository.create(
                ProjectId(request.input.sourceProjectId),
                request.input.structure,
                request.input.rhythm,
                request.input.mediaRequirements,
                request.operationId,
            )
        } catch (e: Throwable) {
            // Pending is kept, so saving equal input reuses the id.
            retryAvailable = false
            // Resets to IDLE before rethrowing, so the state does not stay SAVING after an
            // exception.
            mutableState.value = TemplateSaveUiState()
            throw e
        }
        return when (result) {
            is CreationResult.Success -> {
                // Success ends the operation, so a later save of equal input gets a fresh id.
                pending = null
                retryAvailable = false
                mutableState.value = TemplateSaveUiState(phase = TemplateSavePhase.SAVED, savedTemplate = result.value)
                result.value
            }
            is CreationResult.Failure -> {
                // Other failure reasons turn retry off even though pending is kept.
                retryAvailable = result.reason == CreationFailure.Offline || result.reason is CreationFailure.Unknown
                mutableState.value = TemplateSaveUiState(
                    phase = TemplateSavePhase.FAILED,
                    failure = result.reason,
                    retryAvailable = retryAvailable,
                )
                null
            }
        }
    }

    // Records a validation failure: clears pending and retry so nothing stale can be resent, and
    // returns null for save to pass on.
    private fun fail(reason: CreationFailure): CreatedTemplate? {
        pending = null
        retryAvailable = false
        mutableState.value = TemplateSaveUiState(phase = TemplateSavePhase.FAILED, failure = reason)
        return null
    }

    // Every check must pass; lengths are counted in UTF-16 chars.
    private fun TemplateSaveInput.isValid(): Boolean =
        sourceProjectId.isValidTemplateId() &&
            structure.isNotBlank() && structure.length <= 4000 &&
            rhythm.isNotBlank() && rhythm.length <= 1000 &&
            mediaRequirements.size in 1..5 &&
            mediaRequirements.all { it.isNotBlank() && it.length <= 500 }

    // The whole string must match, so an id like "a/b" or one of 129 characters fails.
    private fun String.isValidTemplateId(): Boolean = TEMPLATE_ID_PATTERN.matches(this)
}

/**
 * Starts IDLE; savedTemplate is set once SAVED, failure and retryAvailable once FAILED.
 */
data class TemplateSaveUiState(
    val phase: TemplateSavePhase = TemplateSavePhase.IDLE,
    val savedTemplate: CreatedTemplate? = null,
    val failure: CreationFailure? = null,
    val retryAvailable: Boolean = false,
)

/**
 * A source project id that is a plain path-safe token: letters, digits, '_' and '-', up to 128.
 */
internal val TEMPLATE_ID_PATTERN = Regex("[A-Za-z0-9_-]{1,128}")
