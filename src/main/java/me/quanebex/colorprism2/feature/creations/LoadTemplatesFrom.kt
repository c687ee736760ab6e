/*
 * Loads templates from the given cursor position by delegating to the holder.
 */
package me.quanebex.colorprism2.feature.creations

internal suspend fun loadTemplatesFrom(
    holder: TemplateProjectStateHolder,
    cursor: String,
) {
    holder.loadTemplates(cursor)
}
