/*
 * Stateless helpers that choose how an idea's summary is emphasised and which evidence sections
 * its detail lists.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.Idea

fun ideaSummaryEmphasis(summary: String): IdeaSummaryEmphasis {
    val normalized = summary.trim()
    return when {
        // A whitespace-only summary trims to empty and is hidden.
        normalized.isEmpty() -> IdeaSummaryEmphasis.HIDDEN
        // A summary made only of a count and the material suffix, such as "3 项素材", is supporting
        // text rather than a pitch, because matches must cover the whole trimmed string.
        MATERIAL_COUNT_SUMMARY.matches(normalized) -> IdeaSummaryEmphasis.SUPPORTING
        else -> IdeaSummaryEmphasis.STORY_PITCH
    }
}

fun ideaDetailEvidenceSections(idea: Idea): List<IdeaDetailEvidenceSection> = buildList {
    // Material summaries are trimmed, blanks dropped and duplicates removed in first-seen order.
    // The section is added only if any remain.
    idea.materialEvidence
        .map { material -> material.summary.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .takeIf { it.isNotEmpty() }
        ?.let { add(IdeaDetailEvidenceSection(title = "素材事实依据", lines = it)) }
    // A non-blank rationale becomes a one-line section after the material one.
    idea.rationale.trim().takeIf { it.isNotEmpty() }?.let { rationale ->
        add(IdeaDetailEvidenceSection(title = "创意理由", lines = listOf(rationale)))
    }
}

private val MATERIAL_COUNT_SUMMARY = Regex("\\d+\\s*项素材")
