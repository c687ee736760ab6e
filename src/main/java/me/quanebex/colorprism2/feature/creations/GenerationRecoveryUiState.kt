/*
 * Bundles generation-recovery state into one immutable value; a default instance starts in the
 * IDLE phase with no job, quote, failure or client operation id and no scene executions, so any
 * change means building a new instance, for example with copy.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.GenerationRecoveryQuote
import me.quanebex.colorprism2.creation.api.SceneExecution

internal data class GenerationRecoveryUiState(
    val phase: RecoveryPhase = RecoveryPhase.IDLE,
    val job: CreationJob? = null,
    val quote: GenerationRecoveryQuote? = null,
    val sceneExecutions: List<SceneExecution> = emptyList(),
    val failure: CreationFailure? = null,
    val stableClientOperationId: ClientOperationId? = null,
)
