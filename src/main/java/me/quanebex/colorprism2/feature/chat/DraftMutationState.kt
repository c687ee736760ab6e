/*
 * Models a draft mutation as a closed set of states; every state except Idle carries the client
 * operation id of the submission it tracks.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.LocalCommandStatus

sealed interface DraftMutationState {
    data object Idle : DraftMutationState

    data class Submitting(
        val clientOperationId: ClientOperationId,
        val expectedRevision: Long,
    ) : DraftMutationState

    /**
     * Adds a command id and its local command status to the submitted operation's fields.
     */
    data class PendingDelivery(
        val clientOperationId: ClientOperationId,
        val expectedRevision: Long,
        val commandId: CreationCommandId,
        val status: LocalCommandStatus,
    ) : DraftMutationState

    /**
     * Holds the expected and applied revisions together so they can be compared.
     */
    data class AwaitingWorkspace(
        val clientOperationId: ClientOperationId,
        val expectedRevision: Long,
        val appliedRevision: Long,
    ) : DraftMutationState

    /**
     * Keeps both revisions alongside the failure reason, unlike Failed, which records no revision.
     */
    data class SyncFailed(
        val clientOperationId: ClientOperationId,
        val expectedRevision: Long,
        val appliedRevision: Long,
        val reason: CreationFailure,
    ) : DraftMutationState

    data class Failed(
        val clientOperationId: ClientOperationId,
        val reason: CreationFailure,
    ) : DraftMutationState
}
