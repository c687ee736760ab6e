package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster

/** 存储：簇的公开数据，以及各成员对应的 embedding 向量。 */
data class StoredCluster(
    val `public`: AnalysisLibraryCluster,
    val vectors: Map<AnalysisClusterMember, List<Float>>,
)
