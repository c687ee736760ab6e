/*
 * One analyzed subject. clusterId may be null, and the type does not fix the length of bbox.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class AnalyzedSubject(
    val localSubjectId: String,
    val clusterId: String?,
    val category: String,
    val species: String?,
    val confidence: Float,
    val bbox: List<Float>,
)
