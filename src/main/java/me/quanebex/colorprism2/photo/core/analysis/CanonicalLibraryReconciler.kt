/*
 * Merges a remote list of canonical identity clusters into the clusters held in an AnalysisStore,
 * then rewrites cached and per-selection analysis snapshots so their subjects point at the
 * canonical cluster ids. reconcile first reads every local record and checks all remote input
 * against it. It then strips moved members from local clusters, writes the merged remote clusters,
 * and remaps subjects in the "cache" and "selection" records. Every change is collected into one
 * mutation list and handed to store.apply only at the end, so a failed check stops the call before
 * anything is written. Members are always keyed by model version plus member, so the same subject
 * under two models counts as two members.
 */
package me.quanebex.colorprism2.photo.core.analysis

import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.SelectionAnalysisState

class CanonicalLibraryReconciler(private val store: AnalysisStore) {
    /**
     * Returns only the selections whose stored state changed, keyed by selection id. An empty
     * remote list returns an empty map without reading or writing the store.
     */
    suspend fun reconcile(
        remote: List<AnalysisLibraryCluster>
    ): Map<PhotoSelectionId, SelectionAnalysisState> {
        require(remote.size <= 10_000 && remote.map { it.clusterId }.distinct().size == remote.size)
        if (remote.isEmpty()) return emptyMap()

        val remoteIds = remote.mapTo(mutableSetOf()) { it.clusterId }
        val local = store.list("cluster")
            .map { (_, bytes) -> AnalysisCodec.cluster(bytes) }
            .associateBy { it.public.clusterId }
        val remoteMembers = mutableMapOf<MemberKey, String>()
        val localMembers = mutableMapOf<MemberKey, String>()

        // A member may sit in at most one local cluster per model version, and the reverse lookup
        // below depends on that.
        local.values.forEach { stored ->
            stored.public.members.forEach { member ->
                require(localMembers.put(
                    MemberKey(stored.public.modelVersion, member),
                    stored.public.clusterId
                ) == null) { "Conflicting local members" }
            }
        }
        remote.forEach { cluster ->
            require(cluster.clusterId.isNotBlank() && cluster.clusterId.length <= 128)
            require(cluster.category in setOf("person", "animal") &&
                    cluster.modelVersion.isNotBlank())
            require(cluster.members.size <= 10_000 &&
                    cluster.members.distinct().size == cluster.members.size)
            val existing = local[cluster.clusterId]?.public
            require(existing == null || compatible(existing, cluster)) {
                "Canonical identity type conflict"
            }
            // A named local cluster only accepts a remote copy that keeps its name or is a subset
            // of its members. For example, if the local cluster is "Ann" with m1 and m2, a remote
            // "Bo" with only m1 passes, while one that adds m3 fails.
            require(existing?.displayName == null ||
                    existing.displayName == cluster.displayName ||
                    existing.members.toSet().containsAll(cluster.members)) {
                "Renamed identity membership requires explicit resolution"
            }
            cluster.members.forEach { member ->
                require(member.sourceSha256.matches(Regex("[a-f0-9]{64}")) &&
                        member.localSubjectId.isNotBlank())
                val key = MemberKey(cluster.modelVersion, member)
                require(remoteMembers.put(key, cluster.clusterId) == null) {
                    "Conflicting remote members"
                }
                localMembers[key]?.let { existing ->
                    val stored = local[existing]
                    require(stored == null || compatible(stored.public, cluster)) {
                        "Member category conflict"
                    }
                    // A member may only move away from an unnamed, locally created cluster.
                    if (stored != null && existing != cluster.clusterId) {
                        // The origin is the text stored under "cluster_origin". This method writes
                        // "remote" for every cluster it reconciles, so after one reconcile such a
                        // cluster can no longer give members away.
                        val origin = store.read(
                            "cluster_origin",
                            existing
                        )?.decodeToString()
                        require(origin == "local" && stored.public.displayName == null) {
                            "Protected identity requires explicit resolution"
                        }
                    }
                }
            }
        }

        val mutations = mutableListOf<AnalysisMutation>()
        val clusters = local.mapValues { (_, stored) ->
            val members = stored.public.members.filter {
                // Keeps a member that the remote list does not mention (the let yields null, and
                // null != false) or that the remote list assigns back to this same cluster. It
                // drops a member claimed by another cluster, along with that member's vector.
                remoteMembers[MemberKey(stored.public.modelVersion, it)]
                    ?.let { canonical -> canonical == stored.public.clusterId } != false
            }
            stored.copy(
                public = stored.public.copy(members = members),
                vectors = stored.vectors.filterKeys { it in members }
            )
        }.toMutableMap()
        // Only clusters absent from the remote list that lost members are written back here. When
        // one is emptied, both its record and its origin are deleted by passing null bytes.
        clusters.forEach { (id, stored) ->
            if (id !in remoteIds && stored != local[id]) {
                mutations += AnalysisMutation(
                    "cluster",
                    id,
                    stored.takeIf { it.public.members.isNotEmpty() }?.let(AnalysisCodec::cluster)
                )
                if (stored.public.members.isEmpty()) {
                    mutations += AnalysisMutation("cluster_origin", id, null)
                }
            }
        }

        remote.forEach { cluster ->
            val existing = clusters[cluster.clusterId]
            // Vectors start from the trimmed local copy of the same id. Each remote member then
            // takes its vector from whichever original local cluster held it. For example, if m2
            // moves from "a" to "b", its vector follows it into "b".
            val vectors = (existing?.vectors ?: emptyMap()).toMutableMap()
            cluster.members.forEach { member ->
                localMembers[MemberKey(cluster.modelVersion, member)]
                    ?.let(local::get)
                    ?.vectors
                    ?.get(member)
                    ?.let { vectors[member] = it }
            }
            val merged = cluster.copy(
                displayName = existing?.public?.displayName ?: cluster.displayName,
                members = (existing?.public?.members.orEmpty() + cluster.members).distinct()
            )
            mutations += AnalysisMutation(
                "cluster",
                cluster.clusterId,
                AnalysisCodec.cluster(StoredCluster(merged, vectors))
            )
            mutations += AnalysisMutation(
                "cluster_origin",
                cluster.clusterId,
                "remote".encodeToByteArray()
            )
        }

        store.list("cache").forEach { (hash, bytes) ->
            val cached = AnalysisCodec.snapshot(bytes)
            // Cached snapshots are rewritten only when remapping changed them, so records that are
            // already correct produce no mutation.
            val remapped = cached.remap(remoteMembers, localMembers)
            if (remapped != cached) {
                mutations += AnalysisMutation("cache", hash, AnalysisCodec.snapshot(remapped))
            }
        }
        val changedSelections = mutableMapOf<PhotoSelectionId, SelectionAnalysisState>()
        store.list("selection").forEach { (key, bytes) ->
            val stored = AnalysisCodec.selection(bytes)
            val updated = stored.copy(
                assets = stored.assets.map { it.remap(remoteMembers, localMembers) }
            )
            if (updated != stored) {
                mutations += AnalysisMutation(
                    "selection",
                    key,
                    AnalysisCodec.selection(updated)
                )
                // If two stored records share a selection id, the later one in list order replaces
                // the earlier in the result.
                changedSelections[updated.selectionId] = updated
            }
        }
        store.apply(mutations)
        return changedSelections
    }

    /**
     * Snapshots without a source hash are returned unchanged, because no member key can be built
     * for their subjects.
     */
    private fun AssetAnalysisSnapshot.remap(
        remoteMembers: Map<MemberKey, String>,
        localMembers: Map<MemberKey, String>
    ): AssetAnalysisSnapshot {
        val source = sourceSha256 ?: return this
        return copy(subjects = subjects.map { subject ->
            val member = AnalysisClusterMember(source, subject.localSubjectId)
            val key = MemberKey(modelVersion, member)
            val remote = remoteMembers[key]
            // A subject is moved to the remote cluster only when its current cluster id matches
            // the stored local membership. A subject that claims a different cluster aborts the
            // whole reconcile before any write.
            when {
                remote == null || remote == subject.clusterId -> subject
                localMembers[key] != subject.clusterId ->
                    throw IllegalArgumentException("Cached identity conflicts with stored membership")
                else -> subject.copy(clusterId = remote)
            }
        })
    }

    /**
     * Two clusters are compatible only when model version, category and species all match exactly.
     */
    private fun compatible(a: AnalysisLibraryCluster, b: AnalysisLibraryCluster) =
        a.modelVersion == b.modelVersion && a.category == b.category && a.species == b.species

    private data class MemberKey(
        val model: String,
        val member: AnalysisClusterMember
    )
}
