/*
 * Holds presentation state for one critique of a creation version, gathering its phase, flags,
 * quote, job, result, failure and retry choice; derived getters expose the source version's
 * identity and decide whether to keep polling.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote

/** Presentation state for one version critique. */
internal data class VersionCritiqueUiState(
    val phase: VersionCritiquePhase,
    val sourceVersion: CreationVersion,
    val expanded: Boolean = false,
    val hasStarted: Boolean = false,
    val isRefreshing: Boolean = false,
    val quote: VersionCritiqueQuote? = null,
    val job: CreationJob? = null,
    val critique: VersionCritique? = null,
    val failure: CreationFailure? = null,
    val stableClientOperationId: ClientOperationId? = null,
    val retryAction: VersionCritiqueRetryAction = VersionCritiqueRetryAction.NONE,
) {
    /**
     * Both getters read through sourceVersion, so copying the state with another version changes
     * both.
     */
    val sourceVersionId get() = sourceVersion.id
    val sourceVersionSha256: String get() = sourceVersion.sha256

    /**
     * A started state that is not refreshing polls only while PENDING or RUNNING; a started
     * RUNNING state in the middle of a refresh returns false.
     */
    val shouldPoll: Boolean
        get() = hasStarted &&
            !isRefreshing &&
            (phase == VersionCritiquePhase.PENDING || phase == VersionCritiquePhase.RUNNING)
}
