package me.quanebex.colorprism2.feature.creations

/**
 * Delegates straight to refresh on the critique holder.
 */
private suspend fun VersionCritiqueStateHolder.refreshCritique() = refresh()
