/*
 * A prompt with preset answer options, plus flags allowing free-text answers and skipping.
 */
package me.quanebex.colorprism2.creation.api

data class IdeaQuestion(
    val id: String,
    val prompt: String,
    val options: List<String>,
    val allowCustom: Boolean,
    val skippable: Boolean,
)
