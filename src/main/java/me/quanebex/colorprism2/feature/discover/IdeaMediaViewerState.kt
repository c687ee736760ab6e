package me.quanebex.colorprism2.feature.discover

import androidx.compose.runtime.Immutable
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference

@Immutable
sealed interface IdeaMediaViewerState {
    data object Closed : IdeaMediaViewerState

    /**
     * Empty carries only the idea id, with no references or index.
     */
    @Immutable
    data class Empty(
        val ideaId: IdeaId,
    ) : IdeaMediaViewerState

    /**
     * Loading, Ready, Unsupported and Failed share these fields, so callers can read the idea and
     * position without matching the concrete state.
     */
    @Immutable
    sealed interface Positioned : IdeaMediaViewerState {
        val ideaId: IdeaId
        val references: List<IdeaMediaReference>
        val index: Int
        val reference: IdeaMediaReference
    }

    @Immutable
    data class Loading(
        override val ideaId: IdeaId,
        override val references: List<IdeaMediaReference>,
        override val index: Int,
        override val reference: IdeaMediaReference,
    ) : Positioned

    @Immutable
    data class Ready(
        override val ideaId: IdeaId,
        override val references: List<IdeaMediaReference>,
        override val index: Int,
        override val reference: IdeaMediaReference,
        val content: IdeaMediaContent,
    ) : Positioned

    @Immutable
    data class Unsupported(
        override val ideaId: IdeaId,
        override val references: List<IdeaMediaReference>,
        override val index: Int,
        override val reference: IdeaMediaReference,
    ) : Positioned

    /**
     * Failed keeps the position alongside the reason, so the failing reference stays identifiable.
     */
    @Immutable
    data class Failed(
        override val ideaId: IdeaId,
        override val references: List<IdeaMediaReference>,
        override val index: Int,
        override val reference: IdeaMediaReference,
        val reason: CreationFailure,
    ) : Positioned
}
