/*
 * Describes one detected subject with category, a nullable species, a confidence, bbox values and
 * a nullable feature list.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class ExtractedSubjectFeature(
    val localSubjectId: String,
    val category: String,
    val species: String?,
    val confidence: Float,
    val bbox: List<Float>,
    val feature: List<Float>?,
)
