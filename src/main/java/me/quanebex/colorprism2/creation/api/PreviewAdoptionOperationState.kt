/*
 * Closed set of states for one preview-adoption operation, each carrying the client operation id,
 * so `when` over them is exhaustive.
 */
package me.quanebex.colorprism2.creation.api

sealed interface PreviewAdoptionOperationState {
    val clientOperationId: ClientOperationId

    data class Pending(
        override val clientOperationId: ClientOperationId,
        val commandId: CreationCommandId,
        val status: LocalCommandStatus,
    ) : PreviewAdoptionOperationState

    /**
     * Holds the adopted preview id and the revision it was applied at.
     */
    data class Applied(
        override val clientOperationId: ClientOperationId,
        val previewId: String,
        val appliedRevision: Long,
    ) : PreviewAdoptionOperationState

    data class Failed(
        override val clientOperationId: ClientOperationId,
        val reason: CreationFailure,
    ) : PreviewAdoptionOperationState
}
