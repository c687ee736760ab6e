/*
 * Holds one immutable snapshot of the cut revision screen: its phase, the loaded revision, the
 * items being edited, and any quote, job or failure.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CutExportQuote
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevision

/**
 * Every field has an empty or null default, so a no-argument instance is the IDLE state, and
 * copy() can derive each later state.
 */
data class CutRevisionUiState(
    val phase: CutRevisionPhase = CutRevisionPhase.IDLE,
    val cutRevision: CutRevision? = null,
    val workingItems: List<CutItem> = emptyList(),
    val dirty: Boolean = false,
    val quote: CutExportQuote? = null,
    val job: CreationJob? = null,
    val failure: CreationFailure? = null,
    val stableClientOperationId: ClientOperationId? = null,
)
