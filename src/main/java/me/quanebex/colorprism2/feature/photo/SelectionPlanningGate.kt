/*
 * A suspending gate prepares planning for an album upload and reports whether that upload is still
 * current, which defaults to true.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.AlbumUploadState
import me.quanebex.colorprism2.creation.api.CreationResult

interface SelectionPlanningGate {
    suspend fun prepare(upload: AlbumUploadState): CreationResult<Boolean>

    suspend fun isCurrent(upload: AlbumUploadState): Boolean = true
}
