/*
 * Models the three outcomes of a creation-session operation as a sealed hierarchy, so a `when`
 * over it can be exhaustive.
 */
package me.quanebex.colorprism2.creation.api

sealed interface CreationSessionOperationState {
    data class Pending(
        val commandId: CreationCommandId,
        val status: LocalCommandStatus,
    ) : CreationSessionOperationState

    /**
     * Success carries the new session's id together with its version.
     */
    data class Created(
        val sessionId: String,
        val version: Long,
    ) : CreationSessionOperationState

    data class Failed(val reason: CreationFailure) : CreationSessionOperationState
}
