/*
 * Sends one continue-from-version request to the repository and mirrors its progress in a
 * StateFlow that starts from the request's version id. A call moves the state to SUBMITTING.
 * Success then leads to SUCCEEDED and stores the returned revision. Failure leads to CONFLICT or
 * FAILED and keeps the reason.
 */
package me.quanebex.colorprism2.feature.creations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRequest
import me.quanebex.colorprism2.creation.api.VersionContinueResult

class VersionContinueStateHolder(
    private val request: VersionContinueRequest,
    private val repository: VersionContinueRepository,
) {
    private val mutableState = MutableStateFlow(VersionContinueUiState(sourceVersionId = request.versionId))
    val state: StateFlow<VersionContinueUiState> = mutableState.asStateFlow()

    suspend fun continueFromVersion(): VersionContinueResult? {
        // Clearing the failure here means a retry does not show the previous error while it is
        // submitting.
        mutableState.value = mutableState.value.copy(
            phase = VersionContinuePhase.SUBMITTING,
            failure = null,
        )

        return when (val result = repository.continueFromVersion(request)) {
            is CreationResult.Success -> {
                mutableState.value = mutableState.value.copy(
                    phase = VersionContinuePhase.SUCCEEDED,
                    revision = result.value.revision,
                )
                result.value
            }

            is CreationResult.Failure -> {
                val conflict = result.reason as? CreationFailure.Conflict
                // Only a Conflict whose code is revision_conflict or idempotency_conflict counts
                // as CONFLICT; any other Conflict code or failure type becomes FAILED.
                val phase = when {
                    conflict?.code == "revision_conflict" ||
                        conflict?.code == "idempotency_conflict" -> VersionContinuePhase.CONFLICT
                    else -> VersionContinuePhase.FAILED
                }
                mutableState.value = mutableState.value.copy(
                    phase = phase,
                    failure = result.reason,
                )
                // Failures return null, so callers must read the reason from `state`.
                null
            }
        }
    }
}
