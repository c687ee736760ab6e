/*
 * Tracks loading one idea's detail, from Idle through Loading to Ready or Failed, each keyed by
 * IdeaId.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.IdeaId

sealed interface IdeaDetailState {
    data object Idle : IdeaDetailState
    data class Loading(val ideaId: IdeaId) : IdeaDetailState
    data class Ready(val ideaId: IdeaId) : IdeaDetailState
    data class Failed(val ideaId: IdeaId, val reason: CreationFailure) : IdeaDetailState
}
