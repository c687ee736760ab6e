/*
 * Identifies one cluster member by a source hash string and a subject id local to that source.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class AnalysisClusterMember(val sourceSha256: String, val localSubjectId: String)
