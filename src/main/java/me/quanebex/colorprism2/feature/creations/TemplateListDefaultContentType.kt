/*
 * Maps every template to a null content type, so no list item gets a type.
 */
package me.quanebex.colorprism2.feature.creations

import me.quanebex.colorprism2.creation.api.StoryTemplate

internal object TemplateListDefaultContentType : (StoryTemplate) -> Any? {
    override fun invoke(template: StoryTemplate): Any? = null
}
