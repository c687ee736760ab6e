/*
 * Turns a per-template content-type function into an index-based one by looking up each index in
 * items.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.StoryTemplate

/**
 * Hoisted `contentType` lambda for [TemplateListContent].
 */
internal class TemplateListItemContentType(
    private val contentType: (StoryTemplate) -> Any?,
    private val items: List<StoryTemplate>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
