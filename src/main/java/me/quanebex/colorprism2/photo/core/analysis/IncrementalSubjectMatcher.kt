/*
 * Assigns each detected subject of one photo to a subject cluster, and keeps the clusters in
 * AnalysisStore. assign validates the batch and loads every stored cluster once. For each subject
 * it reuses a cluster that already holds it, else joins a clearly best-scoring compatible cluster,
 * else opens a new one. Each updated cluster is written back and replaced in the in-memory list,
 * so later subjects in the same call see it.
 */
package me.quanebex.colorprism2.photo.core.analysis

import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt
import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AnalyzedSubject
import me.quanebex.colorprism2.photo.api.tagging.ExtractedSubjectFeature

class IncrementalSubjectMatcher(private val store: AnalysisStore, private val modelVersion: String) {
    suspend fun assign(sha: String, subjects: List<ExtractedSubjectFeature>): List<AnalyzedSubject> {
        validateSubjects(subjects)
        val clusters = store.list("cluster").map { AnalysisCodec.cluster(it.second) }.toMutableList(); val result = ArrayList<AnalyzedSubject>(subjects.size)
        subjects.forEach { subject ->
            val member = AnalysisClusterMember(sha, subject.localSubjectId)
            // abs(value) <= Float.MAX_VALUE is false for NaN and infinities, so such a vector
            // counts as absent and yields no candidates.
            val feature = subject.feature?.takeIf { it.isNotEmpty() && it.size <= 4096 && it.all { value -> abs(value) <= Float.MAX_VALUE } }
            val threshold = if (subject.category == "person") 0.55f else 0.85f
            val candidates = if (feature == null || subject.confidence < 0.5f) emptyList() else clusters.mapNotNull { stored ->
                val cluster = stored.public
                if (cluster.modelVersion != modelVersion || cluster.category != subject.category || cluster.species != subject.species
                    || stored.vectors.isEmpty() || cluster.members.any { it.sourceSha256 == sha }) return@mapNotNull null
                if (subject.category != "person" && subject.species !in setOf("cat", "dog")) return@mapNotNull null
                // The first vector gives a cheap early reject; the score is the lowest cosine over
                // all vectors, so every stored member must reach the threshold.
                if (cosine(feature, stored.vectors.values.first()) < threshold) return@mapNotNull null
                val score = stored.vectors.values.minOf { cosine(feature, it) }
                if (score >= threshold) stored to score else null
            }.sortedByDescending { it.second }
            // Join a candidate cluster only when it clearly beats the runner-up.
            val matched = clusters.firstOrNull { it.public.modelVersion == modelVersion && member in it.public.members }
                ?: candidates.firstOrNull()?.takeIf { candidates.size == 1 || it.second - candidates[1].second >= 0.03f }?.first
            val selected = matched
                ?: StoredCluster(
                    AnalysisLibraryCluster(
                        "cluster-${UUID.randomUUID()}",
                        subject.category,
                        subject.species,
                        null,
                        modelVersion,
                        emptyList(),
                    ),
                    emptyMap(),
                )
            if (matched == null) {
                // Only clusters created here get a cluster_origin record.
                store.write("cluster_origin", selected.public.clusterId, "local".encodeToByteArray())
            }
            val updated = StoredCluster(
                selected.public.copy(members = (selected.public.members + member).distinct()),
                if (feature != null && subject.confidence >= 0.5f) selected.vectors + (member to feature) else selected.vectors,
            )
            store.write("cluster", updated.public.clusterId, AnalysisCodec.cluster(updated))
            result += AnalyzedSubject(subject.localSubjectId, updated.public.clusterId, subject.category, subject.species, subject.confidence, subject.bbox)
            val index = clusters.indexOfFirst { it.public.clusterId == updated.public.clusterId }
            if (index >= 0) clusters[index] = updated else clusters += updated
        }
        return result
    }
    private fun cosine(left: List<Float>, right: List<Float>): Float {
        if (left.size != right.size || left.isEmpty()) return 0f
        var dot = 0.0; var l = 0.0; var r = 0.0
        for (index in left.indices) { dot += left[index] * right[index].toDouble(); l += left[index] * left[index].toDouble(); r += right[index] * right[index].toDouble() }
        // Returns 0 for mismatched sizes, empty vectors or a zero norm. For [1,0] and [1,1] it
        // gives about 0.71, which passes 0.55 but not 0.85.
        return if (l <= 0.0 || r <= 0.0) 0f else (dot / sqrt(l * r)).toFloat()
    }
    companion object {
        fun validateSubjects(subjects: List<ExtractedSubjectFeature>) {
            // Each failed require throws IllegalArgumentException before anything is written.
            require(subjects.size <= 64 && subjects.map { it.localSubjectId }.distinct().size == subjects.size)
            subjects.forEach { subject ->
                require(subject.localSubjectId.isNotBlank() && subject.localSubjectId.length <= 128)
                require(subject.category in setOf("person", "animal"))
                require(subject.confidence.isFinite() && subject.confidence in 0f..1f)
                // The check requires index 0 below index 2 and index 1 below index 3, so neither
                // span is empty.
                require(subject.bbox.size == 4 && subject.bbox.all { it.isFinite() && it in 0f..1f } && subject.bbox[0] < subject.bbox[2] && subject.bbox[1] < subject.bbox[3])
                // An all-zero vector is refused because cosine would score it 0 against
                // everything.
                subject.feature?.let { feature -> require(feature.isNotEmpty() && feature.size <= 4096 && feature.all { it.isFinite() } && feature.any { it != 0f }) }
            }
        }
    }
}
