/*
 * Carries a photo's width, height, detected subjects and tags, which default to empty.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class ExtractedPhotoFeatures(
    val width: Int,
    val height: Int,
    val subjects: List<ExtractedSubjectFeature>,
    val tags: List<String> = emptyList(),
)
