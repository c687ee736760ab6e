/*
 * Models turning one idea into a project as sealed states: Idle before any attempt, Submitting and
 * Queued while work runs, then Created or Failed. Every non-idle state carries the IdeaId.
 * Submitting and Queued also carry the current IdeaCreationStage, and Queued holds the
 * CommandReceipt.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.ProjectId

sealed interface IdeaCreationState {
    data object Idle : IdeaCreationState

    data class Submitting(
        val ideaId: IdeaId,
        val stage: IdeaCreationStage,
    ) : IdeaCreationState

    data class Queued(
        val ideaId: IdeaId,
        val receipt: CommandReceipt,
        val stage: IdeaCreationStage,
    ) : IdeaCreationState

    data class Created(
        val ideaId: IdeaId,
        val projectId: ProjectId,
    ) : IdeaCreationState

    data class Failed(
        val ideaId: IdeaId,
        val reason: CreationFailure,
    ) : IdeaCreationState
}

/** The two steps of creating from an idea: the project, then its initial plan. */
enum class IdeaCreationStage {
    CREATING_PROJECT,
    STARTING_PLAN,
}
