/*
 * Fails analysis for any photo by throwing image_unavailable, so the String return type is never
 * produced.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisException

internal class DurablePhotoAnalysisRepositoryImageUnavailable {
    suspend operator fun invoke(photo: Photo): String =
        throw PhotoAnalysisException("image_unavailable")
}
