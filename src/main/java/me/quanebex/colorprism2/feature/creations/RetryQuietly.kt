/*
 * Calls the holder's retry without passing its result on to anyone.
 */
package me.quanebex.colorprism2.feature.creations

internal suspend fun retryQuietly(holder: TemplateProjectStateHolder) {
    holder.retry()
}
