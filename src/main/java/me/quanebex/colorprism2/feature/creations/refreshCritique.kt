package me.quanebex.colorprism2.feature.creations

/**
 * Forwards to the holder's refresh, suspending until it finishes and returning its result.
 */
internal suspend fun VersionCritiqueStateHolder.refreshCritique() = refresh()
