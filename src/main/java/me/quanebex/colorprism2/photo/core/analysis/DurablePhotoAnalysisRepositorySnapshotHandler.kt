/*
 * Takes a photo and its analysis snapshot and returns at once, because the handler body is empty.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.model.Photo
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot

internal class DurablePhotoAnalysisRepositorySnapshotHandler {
    // Snapshots are ignored by default.
    suspend operator fun invoke(photo: Photo, snapshot: AssetAnalysisSnapshot) {
    }
}
