/*
 * Builds canonical JSON for one finished asset analysis and for a list of library clusters, and
 * parses a library response back into cluster objects. Tags, subjects, clusters and members are
 * sorted before output, so equal input yields the same JSON. Checks use require, so bad data
 * throws IllegalArgumentException instead of producing output. library() passes its parsed result
 * through clusters(), so incoming data must meet the same rules as outgoing data.
 */
package me.quanebex.colorprism2.creation.core.tagging

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.photo.api.tagging.AnalysisClusterMember
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AnalyzedSubject
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus

object TaggingSyncJson {
    /**
     * Allows 1 to 64 letters, digits, underscores, dots, colons or hyphens; "subj_01" passes,
     * while an empty string or a space fails.
     */
    fun validId(value: String) = value.matches(Regex("^[A-Za-z0-9_.:-]{1,64}$"))
    /**
     * Needs exactly 64 lowercase hex digits, so an uppercase digest is rejected.
     */
    private fun sha(value: String) = value.matches(Regex("^[a-f0-9]{64}$"))

    // Accepts short plain text only: no control characters, URLs or path-like values.
    private fun text(value: String, max: Int): String {
        // The length range starts at 1, so an empty string fails; any character below space, tab
        // and newline included, also fails.
        require(value.length in 1..max && value.none { it < ' ' })
        // The last clause rejects drive-style prefixes such as "C:/x", where index 1 is ':' and
        // index 2 is '/'. A backslash form is already caught by the backslash check.
        require("://" !in value && '\\' !in value && !value.startsWith('/') && !value.startsWith("./") && !value.startsWith("../") && !(value.length > 2 && value[1] == ':' && value[2] == '/'))
        return value
    }

    fun asset(snapshot: AssetAnalysisSnapshot): JsonObject {
        // A missing or malformed digest becomes null here and fails the next require.
        val sha = snapshot.sourceSha256?.takeIf(::sha)
        require(sha != null)
        // Only the two final statuses map to strings; any other status throws.
        val status = when (snapshot.status) {
            PhotoAnalysisStatus.SUCCEEDED -> "succeeded"
            PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS -> "continued_without_analysis"
            else -> throw IllegalArgumentException("Analysis is not final")
        }
        require(snapshot.subjects.size <= 64 && snapshot.tags.size <= 32)
        // Duplicate local subject ids are rejected, so each subject id appears once in the output.
        require(snapshot.subjects.map { it.localSubjectId }.distinct().size == snapshot.subjects.size)
        // A result that continued without analysis must carry no subjects and no tags.
        require(status != "continued_without_analysis" || (snapshot.subjects.isEmpty() && snapshot.tags.isEmpty()))
        return buildJsonObject {
            put(
                "schema_version",
                1
            ); put("source_sha256", sha); put("model_version", text(snapshot.modelVersion, 128)); put(
            "status",
            status
        )
            put("tags", buildJsonArray { snapshot.tags.sorted().forEach { add(JsonPrimitive(text(it, 64))) } })
            put("subjects", buildJsonArray {
                snapshot.subjects.sortedBy { it.localSubjectId }.forEach { s ->
                    require(validId(s.localSubjectId) && (s.clusterId?.let { validId(it) } ?: true) && s.category in setOf("person", "animal", "unknown") && s.confidence.isFinite() && s.confidence in 0f..1f && s.bbox.size == 4 && s.bbox.all { it.isFinite() && it in 0f..1f } && s.bbox[0] < s.bbox[2] && s.bbox[1] < s.bbox[3])
                    add(buildJsonObject {
                        put("local_subject_id", s.localSubjectId); put(
                        "cluster_id",
                        s.clusterId?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("category", s.category); put(
                        "species",
                        s.species?.let { JsonPrimitive(text(it, 32)) } ?: JsonNull)
                        put("confidence", s.confidence)
                        put("bbox", buildJsonArray { s.bbox.forEach { add(JsonPrimitive(it)) } })
                    })
                }
            })
        }
    }

    fun clusters(clusters: List<AnalysisLibraryCluster>): JsonArray {
        require(clusters.size <= 5000 && clusters.map { it.clusterId }.distinct().size == clusters.size)
        val members =
            clusters.flatMap { cluster -> cluster.members.map { Triple(cluster.modelVersion, it.sourceSha256, it.localSubjectId) } }
        // Caps the total at 50,000 members across all clusters, on top of the per-cluster limit of
        // 1000.
        require(members.size <= 50_000 && members.distinct().size == members.size)
        return buildJsonArray {
            clusters.sortedBy { it.clusterId }.forEach {
                require(validId(it.clusterId) && it.category in setOf("person", "animal", "unknown") && it.members.size <= 1000)
                add(buildJsonObject {
                    put("cluster_id", it.clusterId); put("category", it.category); put(
                    "species",
                    it.species?.let { value -> JsonPrimitive(text(value, 32)) } ?: JsonNull)
                    put("display_name",
                        it.displayName?.let { value -> JsonPrimitive(text(value, 64)) } ?: JsonNull); put(
                    "model_version", text(it.modelVersion, 128))
                    put("members", buildJsonArray {
                        // Members are ordered by digest, then by subject id.
                        it.members.sortedWith(compareBy({ item -> item.sourceSha256 }, { item -> item.localSubjectId }))
                            .forEach { member ->
                                require(sha(member.sourceSha256) && validId(member.localSubjectId))
                                add(buildJsonObject {
                                    put(
                                        "source_sha256",
                                        member.sourceSha256
                                    ); put("local_subject_id", member.localSubjectId)
                                })
                            }
                    })
                })
            }
        }
    }

    fun library(body: String): Pair<Long, List<AnalysisLibraryCluster>> {
        val root = Json.parseToJsonElement(body).jsonObject
        val version = requireNotNull(root["version"] as? JsonPrimitive) { "Missing version" }
        // The version must be a JSON number. A quoted "5" is rejected here, and 1.5 fails
        // longOrNull with "Invalid version".
        require(!version.isString)
        val value = requireNotNull(version.longOrNull) { "Invalid version" }; require(value in 0L until Long.MAX_VALUE)
        val array = requireNotNull(root["clusters"] as? JsonArray) { "Missing clusters" }
        // Size caps are checked before any mapping, and the member cap is checked before members
        // are mapped.
        require(array.size <= 5000)
        val parsed = array.map { raw ->
            val item = raw.jsonObject
            AnalysisLibraryCluster(
                string(item, "cluster_id"),
                string(item, "category"),
                item.optionalString("species"),
                item.optionalString("display_name"),
                string(item, "model_version"),
                requireNotNull(item["members"] as? JsonArray) { "Missing members" }
                    .also { require(it.size <= 1000) }
                    .map {
                        AnalysisClusterMember(
                            string(it.jsonObject, "source_sha256"),
                            string(it.jsonObject, "local_subject_id")
                        )
                    }
            )
        }
        // The JSON from clusters() is discarded; the call only applies its ID, category, text,
        // digest and duplicate checks to the parsed data.
        clusters(parsed); return value to parsed
    }

    /**
     * A missing key and an explicit null both fail with "Missing" plus the key name.
     */
    private fun string(json: JsonObject, key: String): String = requireNotNull(json.optionalString(key)) { "Missing $key" }
    private fun JsonObject.optionalString(key: String): String? = this[key]?.let {
        // An absent key or a JSON null gives null, while a number or boolean fails the require.
        if (it is JsonNull) null else {
            require(it is JsonPrimitive && it.isString); it.content
        }
    }
}
