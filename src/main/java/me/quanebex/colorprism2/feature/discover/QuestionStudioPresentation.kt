/*
 * Turns an IdeaQuestion into lettered answer choices and builds the header text that shows
 * progress.
 */
package me.quanebex.colorprism2.feature.discover

import me.quanebex.colorprism2.creation.api.IdeaQuestion

internal fun questionStudioChoices(question: IdeaQuestion): List<QuestionStudioChoice> = buildList {
    // Letters follow option order, so index 0 gets A and index 2 gets C.
    question.options.forEachIndexed { index, option ->
        add(
            QuestionStudioChoice(
                label = ('A' + index).toString(),
                text = option,
                isCustom = false,
            ),
        )
    }
    if (question.allowCustom) {
        // The custom entry takes the letter after the last option; three options put it at D.
        add(
            QuestionStudioChoice(
                label = ('A' + question.options.size).toString(),
                text = "其他",
                isCustom = true,
            ),
        )
    }
}

internal fun questionStudioEyebrow(
    questionNumber: Int,
    questionCount: Int,
): String =
    if (questionCount <= 1) {
        "COLORPRISM 想听听你"
    } else {
        "COLORPRISM 想听听你 · $questionNumber / $questionCount"
    }
