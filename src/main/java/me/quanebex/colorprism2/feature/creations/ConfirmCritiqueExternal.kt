/*
 * Suspends while the critique holder confirms its external processing step.
 */
package me.quanebex.colorprism2.feature.creations

internal suspend fun confirmCritiqueExternal(
    holder: VersionCritiqueStateHolder,
) {
    holder.confirmExternalProcessing()
}
