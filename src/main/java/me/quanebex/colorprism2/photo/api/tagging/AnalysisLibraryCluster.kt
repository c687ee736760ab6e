/*
 * Groups AnalysisClusterMember entries under one cluster id, with a category, optional labels and
 * the model version.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class AnalysisLibraryCluster(
    val clusterId: String,
    val category: String,
    val species: String?,
    val displayName: String?,
    val modelVersion: String,
    val members: List<AnalysisClusterMember>,
)
