package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState

/**
 * Tells whether a project creation operation has reached a terminal state (created or failed).
 */
internal object AwaitProjectTerminal {
    suspend operator fun invoke(state: ProjectCreationOperationState): Boolean {
        // Only Created and Failed return true; every other state, including any new subtype, falls
        // to false.
        return when (state) {
            is ProjectCreationOperationState.Created,
            is ProjectCreationOperationState.Failed -> true
            else -> false
        }
    }
}
