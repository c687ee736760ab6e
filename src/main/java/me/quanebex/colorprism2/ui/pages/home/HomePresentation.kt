/*
 * Builds up to three cards: the first two ideas that are not read-only and the first project, in
 * Proposal, Continue, Alternate order. For example, ideas [readOnly A, B, C] and project P give
 * Proposal(B), Continue(P), Alternate(C), and any missing input just leaves out its card.
 */
package me.quanebex.colorprism2.ui.pages.home

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.ProjectSummary

internal fun presentHomeCards(
    ideas: List<Idea>,
    projects: List<ProjectSummary>,
): List<HomeCardModel> {
    val safeIdeas = ideas.filter { !it.isReadOnly }
    return buildList {
        safeIdeas.firstOrNull()?.let { add(HomeCardModel.Proposal(it)) }
        projects.firstOrNull()?.let { add(HomeCardModel.Continue(it)) }
        safeIdeas.getOrNull(1)?.let { add(HomeCardModel.Alternate(it)) }
    }
}
