/*
 * Reloads templates by calling the holder's loader with no cursor argument.
 */
package me.quanebex.colorprism2.feature.creations

internal suspend fun reloadTemplates(holder: TemplateProjectStateHolder) {
    holder.loadTemplates()
}
