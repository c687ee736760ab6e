/*
 * Holds the home screen's state as one immutable snapshot: the idea list, the paging cursor,
 * loading and replacing flags, the last failure and the capability gate.
 */
package me.quanebex.colorprism2.ui.pages.home

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.Idea

data class HomeUiState(
    val ideas: List<Idea> = emptyList(),
    val nextCursor: String? = null,
    val isLoading: Boolean = false,
    val isReplacing: Boolean = false,
    val error: CreationFailure? = null,
    val recommendationsGate: HomeCapabilityGate = HomeCapabilityGate.ALLOWED,
)
