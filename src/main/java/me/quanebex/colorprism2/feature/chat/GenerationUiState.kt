/*
 * Models the chat screen's generation flow as a closed set of immutable states, covering quote
 * loading, confirmation, submission, job polling, a finished version and failure. The earlier
 * states carry the GenerationQuote, and the later ones carry a JobId instead. Because the
 * interface is sealed, a when expression over it must cover every case.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.VersionId

sealed interface GenerationUiState {
    data object Idle : GenerationUiState

    data object LoadingQuote : GenerationUiState

    data object UnsentInput : GenerationUiState

    data class AwaitingConfirmation(val quote: GenerationQuote) : GenerationUiState

    data class Blocked(val quote: GenerationQuote) : GenerationUiState

    data class Submitting(val quote: GenerationQuote) : GenerationUiState

    data class Queued(
        val quote: GenerationQuote,
        val receipt: CommandReceipt,
        val clientOperationId: ClientOperationId,
    ) : GenerationUiState

    /**
     * attempt is a Long counter. job defaults to null, so this state can exist before any
     * CreationJob has been loaded.
     */
    data class Polling(
        val jobId: JobId,
        val attempt: Long,
        val job: CreationJob? = null,
    ) : GenerationUiState

    data class Ready(val jobId: JobId, val versionId: VersionId) : GenerationUiState

    /**
     * jobId defaults to null, so a failure can be recorded without a job.
     */
    data class Failed(val reason: CreationFailure, val jobId: JobId? = null) : GenerationUiState

    data class CapabilityBlocked(val gate: ChatCapabilityGate) : GenerationUiState

    /**
     * This state is keyed by ClientOperationId rather than JobId and pairs it with that command's
     * LocalCommandStatus.
     */
    data class WaitingForSubmission(
        val clientOperationId: ClientOperationId,
        val status: LocalCommandStatus,
    ) : GenerationUiState

    data class Recovering(val jobId: JobId, val attempt: Long) : GenerationUiState
}
