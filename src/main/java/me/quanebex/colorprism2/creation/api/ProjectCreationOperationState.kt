/*
 * Models a project creation operation as pending with its command id and local status, created
 * with its project id, or failed with a reason.
 */
package me.quanebex.colorprism2.creation.api

sealed interface ProjectCreationOperationState {
    data class Pending(val commandId: CreationCommandId, val status: LocalCommandStatus) : ProjectCreationOperationState
    data class Created(val projectId: ProjectId) : ProjectCreationOperationState
    data class Failed(val reason: CreationFailure) : ProjectCreationOperationState
}
