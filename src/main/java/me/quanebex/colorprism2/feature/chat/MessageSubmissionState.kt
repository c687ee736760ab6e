/*
 * Represents a chat message submission as one of four states, where only Queued and Failed carry
 * data.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationFailure

sealed interface MessageSubmissionState {
    data object Idle : MessageSubmissionState
    data object Submitting : MessageSubmissionState
    /**
     * Queued always holds a receipt, while the failure code and operation id default to null.
     */
    data class Queued(
        val receipt: CommandReceipt,
        val lastFailureCode: String? = null,
        val clientOperationId: ClientOperationId? = null,
    ) : MessageSubmissionState
    data class Failed(val reason: CreationFailure) : MessageSubmissionState
}
