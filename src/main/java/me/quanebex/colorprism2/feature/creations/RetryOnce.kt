/*
 * Calls the holder's retry a single time and ignores its result.
 */
package me.quanebex.colorprism2.feature.creations

internal suspend fun retryOnce(holder: TemplateProjectStateHolder) {
    holder.retry()
}
