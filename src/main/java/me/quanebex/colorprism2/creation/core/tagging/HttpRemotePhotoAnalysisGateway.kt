/*
 * Submits photo analysis jobs to a server and reads their state back, turning the JSON replies
 * into checked job records. Submissions and retries share one private builder that validates
 * inputs, serializes a JSON body and sends a POST command whose identity comes from the operation
 * id. Status reads go through the read transport with the job id in the path. Both paths end in
 * one parser that rejects non-2xx statuses and any reply breaking its shape rules, reporting every
 * such failure as an IOException.
 */
package me.quanebex.colorprism2.creation.core.tagging

import java.io.IOException
import java.util.NoSuchElementException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.tagging.AnalyzedSubject
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisGateway
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisItem
import me.quanebex.colorprism2.photo.api.tagging.RemotePhotoAnalysisJob

/**
 * Submissions and retries go through the command transport; job lookups use only the read
 * transport.
 */
class HttpRemotePhotoAnalysisGateway(
    private val commands: FrozenCommandTransport,
    private val reads: AuthenticatedReadTransport,
) : RemotePhotoAnalysisGateway {
    /**
     * The parser rejects replies carrying any other model version, so changing this string also
     * changes which replies are accepted.
     */
    override val modelVersion = "server-subjects-blazeface-mbf512-efficientdet-pet30-v1"
    /**
     * A submission is a retry with no retry ids, so its body has no retry_asset_ids key.
     */
    override suspend fun submit(scopeId: String, assetIds: List<String>, operationId: String) =
        submitRequest(scopeId, assetIds, operationId, emptyList())

    /**
     * retryAssetIds must be a duplicate-free subset of assetIds; an empty list builds the same
     * body as submit.
     */
    override suspend fun retry(
        scopeId: String,
        assetIds: List<String>,
        operationId: String,
        retryAssetIds: List<String>
    ) = submitRequest(scopeId, assetIds, operationId, retryAssetIds)

    private suspend fun submitRequest(
        scopeId: String,
        assetIds: List<String>,
        operationId: String,
        retryAssetIds: List<String>,
    ): RemotePhotoAnalysisJob {
        // Scope ids are 1 to 64 printable ASCII characters; the range 33..126 excludes space (32)
        // and DEL.
        require(scopeId.length in 1..64 && scopeId.all { it.code in 33..126 })
        // An empty or 71-item list, a duplicate, or an id failing validId throws
        // IllegalArgumentException before any request is sent.
        require(assetIds.size in 1..70 && assetIds.distinct().size == assetIds.size && assetIds.all(::validId))
        require(retryAssetIds.distinct().size == retryAssetIds.size && assetIds.containsAll(retryAssetIds))
        // Only the canonical lowercase hyphenated UUID text passes, because uppercase input comes
        // back lowercase from toString and fails the equality.
        require(UUID.fromString(operationId).toString() == operationId)
        val body = buildJsonObject {
            put("scope_id", scopeId)
            put("asset_ids", JsonArray(assetIds.map(::JsonPrimitive)))
            put("client_operation_id", operationId)
            // The key is omitted rather than sent as an empty array when nothing is retried.
            if (retryAssetIds.isNotEmpty()) put("retry_asset_ids", JsonArray(retryAssetIds.map(::JsonPrimitive)))
        }.toString()
        // The operation id is reused as command id, idempotency key and client operation id, so
        // every call with the same operation id builds a command with the same identity, whatever
        // the body.
        return parse(commands.execute(FrozenHttpCommand(
            id = CreationCommandId(operationId),
            method = "POST",
            relativePath = "tagging/analyses",
            jsonBody = body,
            idempotencyKey = operationId,
            clientOperationId = operationId,
        )))
    }

    /**
     * Checking the id first keeps slashes, query and fragment characters out of the request path.
     */
    override suspend fun get(jobId: String): RemotePhotoAnalysisJob {
        require(validId(jobId))
        return parse(reads.get("tagging/analyses/$jobId"))
    }

    private fun parse(response: HttpOutcome): RemotePhotoAnalysisJob {
        // The body is not read for failing statuses; a 404 becomes
        // IOException("remote_analysis_http_404").
        if (response.status !in 200..299) throw IOException("remote_analysis_http_${response.status}")
        try {
            // Malformed JSON, a missing key, a wrong element kind, a non-numeric number or a
            // failed require all throw IllegalArgumentException or NoSuchElementException, which
            // the catch blocks wrap.
            val root = Json.parseToJsonElement(response.body).jsonObject
            val job = root.getValue("job").jsonObject
            val jobId = job.string("id")
            require(validId(jobId))
            val scope = job.string("scope_id")
            // The job status stays a raw string, while item statuses below are mapped to
            // PhotoAnalysisStatus.
            val status = job.string("status").also { require(it in setOf("queued", "running", "succeeded", "failed")) }
            val modelVersion = job.string("model_version")
            require(modelVersion == this.modelVersion)
            val items = job.getValue("items").jsonArray.map { element ->
                val item = element.jsonObject
                val assetId = item.string("asset_id")
                require(validId(assetId))
                val sourceSha256 = item.string("source_sha256")
                // Only lowercase hex is accepted, so an uppercase digest makes the whole reply
                // invalid.
                require(Regex("[0-9a-f]{64}").matches(sourceSha256))
                val itemStatus = when (item.string("status")) {
                    "queued" -> PhotoAnalysisStatus.WAITING
                    "running" -> PhotoAnalysisStatus.RUNNING
                    "succeeded" -> PhotoAnalysisStatus.SUCCEEDED
                    "failed" -> PhotoAnalysisStatus.FAILED
                    else -> throw IllegalArgumentException("invalid_analysis_status")
                }
                val width = item.getValue("width").jsonPrimitive.int
                val height = item.getValue("height").jsonPrimitive.int
                // Zero sizes are allowed for items that have not succeeded, so a failed 0x0 item
                // passes while a succeeded 0x0 item fails.
                require(width >= 0 && height >= 0 &&
                    (itemStatus != PhotoAnalysisStatus.SUCCEEDED || width > 0 && height > 0))
                val subjects = item.getValue("subjects").jsonArray.map { subjectElement ->
                    val subject = subjectElement.jsonObject
                    // A subject carrying any of these four keys invalidates the whole reply
                    // instead of being dropped.
                    require(subject.keys.intersect(setOf("feature", "features", "embedding", "vector")).isEmpty())
                    val box = subject.getValue("bbox").jsonArray.map { it.jsonPrimitive.float }
                    // Boxes are four normalized coordinates with the first below the third and the
                    // second below the fourth: [0.1, 0.2, 0.5, 0.6] passes, [0.5, 0.2, 0.5, 0.6]
                    // fails because its width is zero.
                    require(box.size == 4 && box.all { it in 0f..1f && it.isFinite() } &&
                        box[0] < box[2] && box[1] < box[3])
                    val confidence = subject.getValue("confidence").jsonPrimitive.float
                    require(confidence in 0f..1f && confidence.isFinite())
                    val category = subject.string("category")
                    require(category in setOf("person", "animal", "unknown"))
                    // local_subject_id is required, while cluster_id and species become null when
                    // missing or not primitives.
                    AnalyzedSubject(
                        localSubjectId = subject.string("local_subject_id"),
                        clusterId = subject.optional("cluster_id"),
                        category = category,
                        species = subject.optional("species"),
                        confidence = confidence,
                        bbox = box,
                    )
                }
                // Tags are taken as text with no further checks; a nested array or object throws
                // and invalidates the reply.
                val tags = item.getValue("tags").jsonArray.map { it.jsonPrimitive.content }
                val failureCode = item.optional("failure_code")
                // A failed item needs a non-blank failure code; other statuses may still carry
                // one.
                if (itemStatus == PhotoAnalysisStatus.FAILED) require(!failureCode.isNullOrBlank())
                // Only succeeded items may list subjects.
                if (itemStatus != PhotoAnalysisStatus.SUCCEEDED) require(subjects.isEmpty())
                RemotePhotoAnalysisItem(
                    assetId = assetId,
                    snapshot = AssetAnalysisSnapshot(
                        localAssetId = LocalAssetId(assetId),
                        sourceSha256 = sourceSha256,
                        modelVersion = modelVersion,
                        status = itemStatus,
                        width = width,
                        height = height,
                        subjects = subjects,
                        tags = tags,
                        failureCode = failureCode,
                    ),
                )
            }
            // Runs after every item is parsed; an empty items array fails, and the asset ids are
            // not compared with those submitted.
            require(items.size in 1..70 && items.distinctBy { it.assetId }.size == items.size)
            return RemotePhotoAnalysisJob(
                id = jobId,
                scopeId = scope,
                status = status,
                modelVersion = modelVersion,
                items = items,
            )
        } catch (cause: IllegalArgumentException) {
            // The message is the same for both exception types, so the cause holds the detail.
            throw IOException("remote_analysis_invalid_response", cause)
        } catch (cause: NoSuchElementException) {
            throw IOException("remote_analysis_invalid_response", cause)
        }
    }

    private fun JsonObject.string(name: String) = getValue(name).jsonPrimitive.content
    /**
     * Unlike string, this returns null instead of throwing when the key is missing, null or not a
     * primitive.
     */
    private fun JsonObject.optional(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull
    /**
     * Ids are 1 to 70 characters, starting with a letter or digit, then letters, digits or . _ ~
     * -; "a.b-1" passes, while "-ab" and "" fail.
     */
    private fun validId(value: String) = Regex("[A-Za-z0-9][A-Za-z0-9._~-]{0,69}").matches(value)
}
