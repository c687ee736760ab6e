/*
 * Extracts features for one selected asset only if its ready copy still exists and matches the
 * requested hash. A missing copy fails as image_unavailable and a hash mismatch as image_changed;
 * otherwise the copy goes to the repository's extractor.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.PhotoSelection
import me.quanebex.colorprism2.photo.api.tagging.ExtractedPhotoFeatures
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisException

internal class DurablePhotoAnalysisRepositoryCompletion(
    private val selection: PhotoSelection,
    private val asset: LocalAsset,
    private val sha: String,
    private val repository: DurablePhotoAnalysisRepository,
) {
    suspend operator fun invoke(): ExtractedPhotoFeatures {
        val copy = selection.openReadyCopy(asset.id)
            ?: throw PhotoAnalysisException("image_unavailable")
        // The copy must still match the hash the analysis was requested for.
        if (copy.asset.sha256 != sha) {
            throw PhotoAnalysisException("image_changed")
        }
        // Reached only after both checks pass.
        return repository.extractor.extract(copy)
    }
}
