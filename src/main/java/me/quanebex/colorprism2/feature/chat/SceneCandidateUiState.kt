/*
 * States the scene candidate panel moves through: idle; loading with an optional cached
 * collection; ready, possibly with a pending redo job or a redo failure; and failed with a reason
 * plus any cached collection.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.SceneCandidateCollection

sealed interface SceneCandidateUiState {
    data object Idle : SceneCandidateUiState

    data class Loading(val cached: SceneCandidateCollection?) : SceneCandidateUiState

    data class Ready(
        val collection: SceneCandidateCollection,
        val redoJobId: JobId? = null,
        val redoFailure: CreationFailure? = null,
    ) : SceneCandidateUiState

    data class Failed(
        val reason: CreationFailure,
        val cached: SceneCandidateCollection?,
    ) : SceneCandidateUiState
}
