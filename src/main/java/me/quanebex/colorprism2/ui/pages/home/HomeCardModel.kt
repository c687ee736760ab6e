/*
 * Lists the cards the home screen can show. Each stableKey is a variant prefix plus the id, so
 * cards of different variants for the same id still get distinct keys.
 */
package me.quanebex.colorprism2.ui.pages.home

import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.ProjectSummary

internal sealed interface HomeCardModel {
    val stableKey: String

    data class Proposal(val idea: Idea) : HomeCardModel {
        override val stableKey: String = "proposal:${idea.id}"
    }

    data class Continue(val project: ProjectSummary) : HomeCardModel {
        override val stableKey: String = "continue:${project.id}"
    }

    data class Alternate(val idea: Idea) : HomeCardModel {
        override val stableKey: String = "alternate:${idea.id}"
    }
}
