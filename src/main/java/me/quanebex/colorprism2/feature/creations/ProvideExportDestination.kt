/*
 * Hands a chosen export URI, in its string form, to the export holder.
 */
package me.quanebex.colorprism2.feature.creations

import android.net.Uri

internal suspend fun provideExportDestination(
    holder: VersionExportStateHolder,
    destination: Uri,
) {
    holder.provideDestination(destination.toString())
}
