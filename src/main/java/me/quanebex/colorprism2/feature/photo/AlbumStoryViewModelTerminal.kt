/*
 * Reports a creation operation state as terminal only when it is Created or Failed.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState

private suspend fun isTerminalOperationState(state: ProjectCreationOperationState): Boolean {
    return state is ProjectCreationOperationState.Created || state is ProjectCreationOperationState.Failed
}
