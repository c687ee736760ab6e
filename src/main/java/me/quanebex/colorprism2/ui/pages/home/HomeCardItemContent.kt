/*
 * Renders the card at a given index of a fixed list, choosing the proposal, continue-story or
 * alternate-story composable by the card's subtype and wiring its taps to the supplied callbacks.
 * Replacing a proposal launches the view model's replacement in the given coroutine scope and
 * reports a failed replacement through the snackbar.
 */
package me.quanebex.colorprism2.ui.pages.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.ProjectId

internal class HomeCardItemContent(
    private val items: List<HomeCardModel>,
    private val onOpenIdea: (IdeaId) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val holder: HomeViewModel,
    private val onContinueProject: (ProjectId) -> Unit,
    private val stateDelegate: State<*>,
    private val snackbar: SnackbarHostState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws from the list lookup before any card is drawn.
        when (val card = items[index]) {
            is HomeCardModel.Proposal -> ProposalCard(
                idea = card.idea,
                replacing = homeScreenState(stateDelegate).isReplacing,
                onOpenIdea = { onOpenIdea(card.idea.id) },
                onReplaceIdea = {
                    coroutineScope.launch {
                        // A false result means nothing was replaced, and showSnackbar then
                        // suspends this launched coroutine until the message is dismissed, so the
                        // composition itself never waits.
                        if (!holder.replacePrimaryIdea()) {
                            snackbar.showSnackbar("暂时没有更多故事想法")
                        }
                    }
                },
            )

            is HomeCardModel.Continue -> ContinueStoryCard(
                projectTitle = card.project.title,
                revision = card.project.currentRevision,
                onContinueProject = { onContinueProject(card.project.id) },
            )

            is HomeCardModel.Alternate -> AlternateStoryCard(
                idea = card.idea,
                onOpenIdea = { onOpenIdea(card.idea.id) },
            )
        }
    }
}
