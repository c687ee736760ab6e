/*
 * Holds one immutable questionnaire snapshot: an optional idea, its questions, and answers and
 * custom drafts, each mapped by string key.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaQuestion

/**
 * The defaults together describe a closed, empty questionnaire with no idea attached.
 */
data class IdeaQuestionnaireState(
    val ideaId: IdeaId? = null,
    val questions: List<IdeaQuestion> = emptyList(),
    val answers: Map<String, String> = emptyMap(),
    val customDrafts: Map<String, String> = emptyMap(),
    val customQuestionId: String? = null,
    val isOpen: Boolean = false,
)
