package me.quanebex.colorprism2.feature.creations

/**
 * Forwards to the holder's confirmExternalProcessing, suspending until it finishes and returning
 * its result.
 */
internal suspend fun VersionCritiqueStateHolder.confirmCritiqueExternalProcessing() = confirmExternalProcessing()
