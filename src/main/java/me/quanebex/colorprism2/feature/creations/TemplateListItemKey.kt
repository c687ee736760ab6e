/*
 * Turns a per-template key function into an index-based one, reading the template at that index
 * from items.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.StoryTemplate

/**
 * Hoisted `key` lambda for [TemplateListContent].
 */
internal class TemplateListItemKey(
    private val key: (StoryTemplate) -> Any,
    private val items: List<StoryTemplate>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
