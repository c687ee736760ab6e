/*
 * Holds screen state for continuing from a source version: the current phase, plus an optional
 * draft revision and failure, both null until set.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.VersionId

data class VersionContinueUiState(
    val phase: VersionContinuePhase = VersionContinuePhase.IDLE,
    val sourceVersionId: VersionId,
    val revision: DraftRevision? = null,
    val failure: CreationFailure? = null,
)
