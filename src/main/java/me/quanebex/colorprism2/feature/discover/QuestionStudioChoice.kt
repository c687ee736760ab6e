/*
 * Holds one lettered answer option for a question, possibly the custom entry.
 */
package me.quanebex.colorprism2.feature.discover

internal data class QuestionStudioChoice(
    val label: String,
    val text: String,
    val isCustom: Boolean,
)
