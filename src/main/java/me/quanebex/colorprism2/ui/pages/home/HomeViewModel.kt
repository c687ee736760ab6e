/*
 * Drives the home screen through one state flow that the suspend methods change by copying the
 * snapshot. refresh first checks capabilities when a capability repository is given, then loads
 * the first page of ideas. replacePrimaryIdea moves a later idea into first place, fetching the
 * next page only when the current list has no spare candidate. Both methods return early while a
 * load or replacement is running, so concurrent calls become no-ops.
 */
package me.quanebex.colorprism2.ui.pages.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaRepository

class HomeViewModel(
    private val repository: IdeaRepository,
    private val capabilityRepository: CapabilityRepository? = null,
) {
    /**
     * Only this class writes the state; observers read it through the read-only view below.
     */
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()

    suspend fun refresh() {
        // A refresh already under way makes later calls return without doing anything.
        if (mutableState.value.isLoading) return
        mutableState.update { it.copy(isLoading = true, error = null) }
        // With no capability repository, the gate is left unchanged and ideas load directly.
        capabilityRepository?.let { capabilities ->
            when (val capabilitiesResult = capabilities.fetch()) {
                is CreationResult.Success -> {
                    val gate = capabilitiesResult.value.toHomeCapabilityGate()
                    // A gate other than ALLOWED clears any ideas shown earlier; an ALLOWED gate
                    // keeps them until the new page arrives.
                    mutableState.update {
                        it.copy(
                            ideas = if (gate == HomeCapabilityGate.ALLOWED) it.ideas else emptyList(),
                            recommendationsGate = gate
                        )
                    }
                    // A blocked gate ends the refresh here, so listIdeas is never called.
                    if (gate != HomeCapabilityGate.ALLOWED) {
                        mutableState.update { it.copy(isLoading = false) }
                        return
                    }
                }

                is CreationResult.Failure -> {
                    // A failed capability check is treated as UNAVAILABLE, which also blocks
                    // replacePrimaryIdea until a later refresh succeeds.
                    mutableState.update {
                        it.copy(
                            ideas = emptyList(),
                            isLoading = false,
                            error = capabilitiesResult.reason,
                            recommendationsGate = HomeCapabilityGate.UNAVAILABLE
                        )
                    }
                    return
                }
            }
        }

        // No cursor is passed, so the page replaces the whole list instead of adding to it.
        when (val result = repository.listIdeas()) {
            is CreationResult.Success -> mutableState.update {
                // distinctBy keeps the first item with each id, so [A, B, A'] with A and A'
                // sharing an id becomes [A, B].
                it.copy(
                    ideas = result.value.items.distinctBy(Idea::id),
                    nextCursor = result.value.nextCursor,
                    isLoading = false
                )
            }

            is CreationResult.Failure -> mutableState.update {
                // On failure, the previous ideas and cursor stay in place.
                it.copy(isLoading = false, error = result.reason)
            }
        }
    }

    /**
     * Returns true only when a new idea ends up in first place.
     */
    suspend fun replacePrimaryIdea(): Boolean {
        val currentState = mutableState.value
        if ((currentState.isLoading || currentState.isReplacing) ||
            currentState.recommendationsGate != HomeCapabilityGate.ALLOWED
        ) {
            return false
        }

        // Read-only ideas are never chosen as the primary or as its replacement.
        val currentIdeas = currentState.ideas.filterNot(Idea::isReadOnly)
        val currentPrimary = currentIdeas.firstOrNull() ?: return false
        // The third editable idea is used, so the second keeps its place: for editable [A, B, C,
        // D], C replaces A.
        val remainingCurrent = currentIdeas.drop(2).firstOrNull()

        remainingCurrent?.let { replacement ->
            mutableState.update {
                // The list is rebuilt from the latest state rather than the snapshot taken above.
                it.copy(ideas = withPrimaryReplaced(it.ideas, currentPrimary, replacement))
            }
            return true
        }

        val cursor = currentState.nextCursor ?: return false

        // The isReplacing flag makes overlapping calls return false while the next page loads.
        mutableState.update { it.copy(isReplacing = true, error = null) }
        return when (val result = repository.listIdeas(cursor = cursor)) {
            is CreationResult.Success -> {
                // The next page is added after the whole current list, including read-only ideas,
                // and duplicate ids are dropped.
                val appended = (currentState.ideas + result.value.items).distinctBy(Idea::id)
                // Current editable ideas are excluded, so the replacement can only come from the
                // newly loaded items.
                val replacement = appended.firstOrNull { candidate ->
                    !candidate.isReadOnly && currentIdeas.take(2).none { it.id == candidate.id }
                }
                // The cursor advances even when no replacement is found, so the loaded items stay
                // in the list.
                mutableState.update {
                    it.copy(
                        ideas = replacement?.let { item ->
                            withPrimaryReplaced(appended, currentPrimary, item)
                        } ?: appended,
                        nextCursor = result.value.nextCursor,
                        isReplacing = false
                    )
                }
                replacement != null
            }

            is CreationResult.Failure -> {
                mutableState.update { it.copy(isReplacing = false, error = result.reason) }
                false
            }
        }
    }

    fun clearError() {
        // This clears the error by assigning a new value directly rather than through update.
        mutableState.value = mutableState.value.copy(error = null)
    }
}

/**
 * Puts the replacement first, followed by all other ideas in their original order without the old
 * primary, for example [A, B, C, D] with C replacing A gives [C, B, D].
 */
private fun withPrimaryReplaced(
    ideas: List<Idea>,
    currentPrimary: Idea,
    replacement: Idea,
): List<Idea> = buildList {
    add(replacement)
    ideas.filterNot {
        it.id == currentPrimary.id || it.id == replacement.id
    }.forEach(::add)
}
