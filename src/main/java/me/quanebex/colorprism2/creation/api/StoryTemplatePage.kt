/*
 * Holds one page of StoryTemplate items; a non-null nextCursor can be passed back to
 * TemplateRepository.list.
 */
package me.quanebex.colorprism2.creation.api

data class StoryTemplatePage(
    val items: List<StoryTemplate>,
    val nextCursor: String?,
)
