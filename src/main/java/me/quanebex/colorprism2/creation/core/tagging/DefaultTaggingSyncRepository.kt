/*
 * Pushes on-device photo analysis results and the tag cluster library to a server over
 * authenticated JSON PUT commands, and reads the library back. Each write gets a fresh operation
 * id from the injected factory and goes through a private helper that turns an IOException into
 * null, which callers report as Offline. Bad input and bad server replies surface as
 * IllegalArgumentException, which each method maps to a CreationResult failure rather than letting
 * it escape. A non-2xx status is converted to a typed failure by one shared mapping that reads the
 * server's error object when present.
 */
package me.quanebex.colorprism2.creation.core.tagging

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.TaggingLibrarySnapshot
import me.quanebex.colorprism2.creation.api.TaggingSyncRepository
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.photo.api.tagging.AnalysisLibraryCluster
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot

class DefaultTaggingSyncRepository(
    private val commandTransport: FrozenCommandTransport,
    private val readTransport: AuthenticatedReadTransport,
    private val operationIdFactory: () -> String = { UUID.randomUUID().toString() },
) : TaggingSyncRepository {

    // The asset id check and the snapshot serialization run before any network call, so an invalid
    // id or snapshot becomes the same invalid-request failure and nothing is sent.
    override suspend fun syncAsset(assetId: String, snapshot: AssetAnalysisSnapshot): CreationResult<Unit> {
        val payload = try {
            require(TaggingSyncJson.validId(assetId))
            TaggingSyncJson.asset(snapshot)
        } catch (_: IllegalArgumentException) {
            return invalidRequest()
        }
        val outcome = write("assets/$assetId/analysis", payload)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.failure())
        return try {
            val response = Json.parseToJsonElement(outcome.body).jsonObject
            require(response["asset_id"]?.jsonPrimitive?.content == assetId)
            // A missing or non-numeric revision counts as 0, so the reply is treated as malformed
            // just like a revision of 0 or below.
            require((response["analysis_revision"]?.jsonPrimitive?.longOrNull ?: 0L) > 0L)
            CreationResult.Success(Unit)
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun backupLibrary(
        clusters: List<AnalysisLibraryCluster>,
        expectedVersion: Long,
    ): CreationResult<Unit> {
        // Long.MAX_VALUE is excluded because the per-batch check below compares against version +
        // 1, which would overflow.
        if (expectedVersion < 0 || expectedVersion == Long.MAX_VALUE) return invalidRequest()

        val elements = try {
            TaggingSyncJson.clusters(clusters)
        } catch (_: IllegalArgumentException) {
            return invalidRequest()
        }
        // Split the upserts into batches bounded by element count and serialized size.
        val batches = mutableListOf<List<JsonElement>>()
        var current = mutableListOf<JsonElement>()
        var currentBytes = 0
        elements.forEach { element ->
            val bytes = element.toString().encodeToByteArray().size + 1
            if (bytes > MAX_PATCH_CONTENT_BYTES) return invalidRequest()
            // A batch is closed when it already holds 200 elements or the next element would push
            // it over the byte limit; for example 450 small clusters go out as batches of 200, 200
            // and 50.
            if (current.size == 200 ||
                currentBytes + bytes > MAX_PATCH_CONTENT_BYTES
            ) {
                batches += current
                current = mutableListOf()
                currentBytes = 0
            }
            current += element
            currentBytes += bytes
        }
        // An empty cluster list still produces one batch with no upserts, so the server is
        // contacted once and its version is still checked.
        if (current.isNotEmpty() || batches.isEmpty()) batches += current

        // Each batch must advance the server version by exactly one and becomes the
        // expected_version of the next; with expectedVersion 7 and three batches the requests
        // carry 7, 8 and 9 and must get back 8, 9 and 10. Returning early on a failure leaves the
        // batches already accepted in place.
        var version = expectedVersion
        batches.forEach { batch ->
            val payload = buildJsonObject {
                put("expected_version", version)
                put("upserts", JsonArray(batch))
                put("deleted_cluster_ids", JsonArray(emptyList()))
            }
            val outcome = write("tagging/library", payload)
                ?: return CreationResult.Failure(CreationFailure.Offline)
            if (outcome.status !in 200..299) return CreationResult.Failure(outcome.failure())
            val acceptedVersion = try {
                TaggingSyncJson.library(outcome.body).first
            } catch (_: IllegalArgumentException) {
                return CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
            }
            if (acceptedVersion != version + 1) {
                return CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
            }
            version = acceptedVersion
        }
        return CreationResult.Success(Unit)
    }

    // The library is read through the read transport; a body that does not parse as a library
    // becomes Unknown carrying the transport's request id.
    override suspend fun restoreLibrary(): CreationResult<TaggingLibrarySnapshot> {
        val outcome = read() ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.failure())
        return try {
            val (version, clusters) = TaggingSyncJson.library(outcome.body)
            CreationResult.Success(TaggingLibrarySnapshot(version, clusters))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    private suspend fun read(): HttpOutcome? = try {
        readTransport.get("tagging/library")
    } catch (_: IOException) {
        null
    }

    private suspend fun write(path: String, payload: JsonObject): HttpOutcome? {
        // A fresh id per call, used as command id and idempotency key, so every batch is a
        // separate operation.
        val operationId = operationIdFactory()
        val body = JsonObject(payload + ("client_operation_id" to JsonPrimitive(operationId)))
        return try {
            commandTransport.execute(
                FrozenHttpCommand(
                    id = CreationCommandId(operationId),
                    method = "PUT",
                    relativePath = path,
                    jsonBody = body.toString(),
                    idempotencyKey = operationId,
                ),
            )
        } catch (_: IOException) {
            null
        }
    }

    private fun invalidRequest() = CreationResult.Failure(
        CreationFailure.Rejected("invalid_tagging_summary", null, "review_selection"),
    )

    // Values inside the body's error object take precedence; without them the code falls back to
    // http_<status> and the request id to the transport's one, so a 404 with an empty body becomes
    // Rejected("http_404", transport id, null).
    private fun HttpOutcome.failure(): CreationFailure {
        val error = try {
            Json.parseToJsonElement(body).jsonObject["error"] as? JsonObject
        } catch (_: IllegalArgumentException) {
            null
        }
        val code = error.field("code") ?: "http_$status"
        val requestId = error.field("request_id") ?: requestId
        val userAction = error.field("user_action")
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId, userAction)
            // Timeout, too-early, rate-limit and server-error statuses are reported as Offline
            // rather than as a rejection.
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, requestId, userAction)
        }
    }

    // Returns null when the object is null, the field is absent or not a primitive, or the value
    // is JSON null.
    private fun JsonObject?.field(name: String): String? =
        (this?.get(name) as? JsonPrimitive)?.contentOrNull

    private companion object {
        /**
         * 1,047,552 bytes (1 MiB minus 1 KiB) is the cap on the summed element sizes of one batch;
         * the envelope fields and the operation id are not counted toward it.
         */
        private const val MAX_PATCH_CONTENT_BYTES = 1_024 * 1_024 - 1_024
    }
}
