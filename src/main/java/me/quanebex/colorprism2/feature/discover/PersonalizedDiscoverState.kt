/*
 * Immutable snapshot for personalized discover: loading flag, directions, sessions and
 * string-keyed failures, all defaulting to an idle empty state.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.CreationFailure

data class PersonalizedDiscoverState(
    val loading: Boolean = false,
    val directions: List<PersonalStoryDirection> = emptyList(),
    val projects: List<PersonalStorySession> = emptyList(),
    val failures: Map<String, CreationFailure> = emptyMap(),
)
