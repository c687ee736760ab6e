/*
 * Closed set of states for a scene preview; because it is sealed, a when over it can be exhaustive
 * with no else branch.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.PreviewArtifact
import me.quanebex.colorprism2.creation.api.PreviewQuote

sealed interface ScenePreviewUiState {
    /**
     * Idle and Quoting carry no data, so each is a single data object instance.
     */
    data object Idle : ScenePreviewUiState

    data object Quoting : ScenePreviewUiState

    data class Blocked(
        val quote: PreviewQuote,
    ) : ScenePreviewUiState

    /**
     * Queued keeps both the job id and the preview id; stage may be null.
     */
    data class Queued(
        val jobId: JobId,
        val previewId: String,
        val stage: String?,
    ) : ScenePreviewUiState

    /**
     * Flags default to a fresh artifact that is neither adopted nor stale and has no adoption
     * error.
     */
    data class Ready(
        val artifact: PreviewArtifact,
        val adopted: Boolean = false,
        val stale: Boolean = false,
        val adoptionError: CreationFailure? = null,
    ) : ScenePreviewUiState

    data class Adopting(
        val artifact: PreviewArtifact,
    ) : ScenePreviewUiState

    /**
     * manualReviewRequired defaults to false, so only callers that set it mark a failure for
     * review.
     */
    data class Failed(
        val reason: CreationFailure,
        val manualReviewRequired: Boolean = false,
    ) : ScenePreviewUiState
}
