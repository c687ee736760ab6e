/*
 * Pairs a Long version number with a list of analysis library clusters.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster

data class TaggingLibrarySnapshot(
    val version: Long,
    val clusters: List<AnalysisLibraryCluster>,
)
