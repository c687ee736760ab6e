/*
 * Turns the creation service's scene-candidate HTTP API into CreationResult values for three
 * operations: listing a scene's candidates, selecting one, and starting a redo job. Each operation
 * validates its input locally, then sends it. Listing uses the read transport. Select and redo
 * build a FrozenHttpCommand and pass it through the private execute helper. Every response body is
 * parsed with the JSON helpers at the end of the class, which signal bad or missing fields by
 * throwing IllegalArgumentException. Each public method catches that exception and maps it to
 * CreationFailure.Unknown carrying the response's request id. Non-2xx statuses go through
 * toFailure instead.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneCandidate
import me.quanebex.colorprism2.creation.api.SceneCandidateArtifactIdentity
import me.quanebex.colorprism2.creation.api.SceneCandidateCollection
import me.quanebex.colorprism2.creation.api.SceneCandidateKind
import me.quanebex.colorprism2.creation.api.SceneCandidateRedoReceipt
import me.quanebex.colorprism2.creation.api.SceneCandidateRedoRequest
import me.quanebex.colorprism2.creation.api.SceneCandidateRepository
import me.quanebex.colorprism2.creation.api.SceneCandidateSelectionReceipt
import me.quanebex.colorprism2.creation.api.SceneCandidateSelectionRequest
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

/** HTTP-backed scene-candidate repository. Ids, echoed scope and hashes returned by the service are validated. */
class HttpSceneCandidateRepository(
    private val readTransport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport,
) : SceneCandidateRepository {

    override suspend fun list(
        projectId: ProjectId,
        sceneId: SceneId,
        kind: SceneCandidateKind?,
    ): CreationResult<SceneCandidateCollection> {
        // An explicit UNKNOWN filter is refused before any request is made, while a null kind
        // means no filter at all.
        if (!projectId.value.isSafeId() || !sceneId.value.isSafeId() || kind == SceneCandidateKind.UNKNOWN) {
            return rejected("invalid_request")
        }
        // For example, kind STILL appends its wireValue as the kind query parameter, and a null
        // kind leaves the path with no query string.
        val query = kind?.let { "?kind=${it.wireValue}" }.orEmpty()
        val outcome = try {
            readTransport.get("projects/${projectId.value}/scenes/${sceneId.value}/candidates$query")
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Non-2xx responses never reach the parser; toFailure picks the failure type from the
        // status and any error envelope.
        if (outcome.status !in 200..299) return outcome.toFailure()
        return try {
            // Malformed JSON is also caught below, because kotlinx SerializationException extends
            // IllegalArgumentException. A root that is not an object fails the same way through
            // jsonObject.
            val root = JSON.parseToJsonElement(outcome.body).jsonObject
            val echoedProject = ProjectId(root.requiredString("project_id"))
            val echoedScene = SceneId(root.requiredString("scene_id"))
            // The service must echo exactly the scope that was asked for. A mismatch turns the
            // whole response into an Unknown failure rather than a partial list.
            require(echoedProject == projectId)
            require(echoedScene == sceneId)
            CreationResult.Success(SceneCandidateCollection(
                echoedProject, echoedScene,
                root.nullableString("selected_still_candidate_id"),
                root.nullableString("selected_clip_candidate_id"),
                root.requiredArray("candidates").map { it.jsonObject.toCandidate(echoedProject, echoedScene) },
            ))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun select(request: SceneCandidateSelectionRequest): CreationResult<SceneCandidateSelectionReceipt> {
        // The candidate id goes straight into the URL path, so it must pass isSafeId. Revisions
        // start at 1.
        if (!request.candidateId.isSafeId() || request.expectedRevision < 1 || request.clientOperationId.isBlank()) {
            return rejected("invalid_request")
        }
        // The client operation id is used in the command id and also as the idempotency key.
        // Retrying the same request therefore reuses both.
        val command = FrozenHttpCommand(
            id = CreationCommandId("candidate-select-${request.clientOperationId}"),
            method = "POST",
            relativePath = "scene-candidates/${request.candidateId}/selections",
            jsonBody = buildJsonObject { put("expected_revision", request.expectedRevision) }.toString(),
            idempotencyKey = request.clientOperationId,
            clientOperationId = request.clientOperationId,
        )
        val result = execute(command)
        if (result is CreationResult.Failure) return result
        // execute only ever returns Success or Failure, and Failure has already returned, so this
        // cast holds.
        val outcome = (result as CreationResult.Success<HttpOutcome>).value
        return try {
            val revision = JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("revision")
            val returnedCandidateId = revision.requiredString("id")
            val returnedRevision = revision.requiredLong("revision")
            // The new revision must be strictly newer than the expected one. For example, expected
            // 3 and returned 3 is treated as an invalid response and becomes Unknown.
            require(returnedRevision > request.expectedRevision)
            CreationResult.Success(SceneCandidateSelectionReceipt(returnedCandidateId, returnedRevision))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    /**
     * Both ids end up in the request path, so they get the same isSafeId check as in list. The
     * quote id is only checked for being non-blank because it travels in the body.
     */
    override suspend fun redo(request: SceneCandidateRedoRequest): CreationResult<SceneCandidateRedoReceipt> {
        if (!request.projectId.value.isSafeId() || !request.sceneId.value.isSafeId() || request.quoteId.isBlank() ||
            request.expectedRevision < 1 || request.clientOperationId.isBlank()
        ) return rejected("invalid_request")

        val command = FrozenHttpCommand(
            id = CreationCommandId("candidate-redo-${request.clientOperationId}"),
            method = "POST",
            relativePath = "projects/${request.projectId.value}/scenes/${request.sceneId.value}/candidate-jobs",
            jsonBody = buildJsonObject {
                put("quote_id", request.quoteId)
                put("expected_revision", request.expectedRevision)
                // The operation id is sent in the body as well as through the command's
                // idempotency fields.
                put("client_operation_id", request.clientOperationId)
            }.toString(),
            idempotencyKey = request.clientOperationId,
            clientOperationId = request.clientOperationId,
        )
        val result = execute(command)
        if (result is CreationResult.Failure) return result
        val outcome = (result as CreationResult.Success<HttpOutcome>).value
        return try {
            // The stage may be absent or JSON null. The job id and status must be non-empty
            // strings.
            val job = JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("job")
            CreationResult.Success(
                SceneCandidateRedoReceipt(JobId(job.requiredString("id")), job.requiredString("status"), job.nullableString("stage"))
            )
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    /**
     * Shared by select and redo. An IOException from the transport counts as Offline, and only 2xx
     * outcomes are handed back for parsing.
     */
    private suspend fun execute(command: FrozenHttpCommand): CreationResult<HttpOutcome> {
        val outcome = try {
            commandTransport.execute(command)
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        return if (outcome.status in 200..299) CreationResult.Success(outcome) else outcome.toFailure()
    }

    private fun JsonObject.toCandidate(expectedProjectId: ProjectId, expectedSceneId: SceneId): SceneCandidate {
        // Each candidate is checked against the echoed scope individually, so one stray item fails
        // the whole list.
        require(requiredString("project_id") == expectedProjectId.value)
        require(requiredString("scene_id") == expectedSceneId.value)
        // Kind strings other than "still" and "clip" map to UNKNOWN instead of failing the parse.
        val kindValue = requiredString("kind")
        return SceneCandidate(
            id = requiredString("id"),
            projectId = expectedProjectId,
            sceneId = expectedSceneId,
            kind = when (kindValue) {
                "still" -> SceneCandidateKind.STILL
                "clip" -> SceneCandidateKind.CLIP
                else -> SceneCandidateKind.UNKNOWN
            },
            artifactId = requiredString("artifact_id"),
            sourceRevisionId = requiredString("source_revision_id"),
            renderInputsHash = requiredHash("render_inputs_hash"),
            sourceInputHash = nullableString("source_input_hash")?.also { require(SHA256.matches(it)) },
            provider = requiredString("provider"),
            model = requiredString("model"),
            providerVersion = requiredString("provider_version"),
            parametersJson = (this["parameters"] as? JsonObject)?.toString() ?: "{}",
            createdAt = requiredString("created_at"),
            stale = requiredBoolean("stale"),
            selected = requiredBoolean("selected"),
            artifactIdentity = (this["artifact_identity"] as? JsonObject)?.toArtifactIdentity(),
        )
    }

    /**
     * The artifact identity is optional as a whole. Any sha256 it carries must match SHA256, and
     * only id is required.
     */
    private fun JsonObject.toArtifactIdentity(): SceneCandidateArtifactIdentity {
        val returnedSha256 = nullableString("sha256")?.also { require(SHA256.matches(it)) }
        return SceneCandidateArtifactIdentity(
            id = requiredString("id"),
            sha256 = returnedSha256,
            objectKey = nullableString("object_key"),
            objectVersion = nullableString("object_version"),
            contentLength = nullableLong("content_length"),
            mimeType = nullableString("mime_type"),
            durationMillis = nullableLong("duration_ms"),
            width = nullableInt("width"),
            height = nullableInt("height"),
        )
    }

    /**
     * A body that is not JSON, or has no object under "error", yields a null envelope, and the
     * fallbacks apply. For example, a bare 404 becomes Rejected with code "http_404" and the
     * transport's requestId.
     */
    private fun HttpOutcome.toFailure(): CreationResult.Failure {
        val envelope = runCatching {
            JSON.parseToJsonElement(body).jsonObject["error"] as? JsonObject
        }.getOrNull()
        val code = envelope?.nullableString("code") ?: "http_$status"
        val responseRequestId = envelope?.nullableString("request_id") ?: requestId
        val action = envelope?.nullableString("user_action")
        // Timeouts, 425, rate limiting (429) and all 5xx statuses are reported as Offline. Any
        // status without its own branch, including non-2xx 1xx or 3xx codes, ends up as Rejected.
        return CreationResult.Failure(when (status) {
            401 -> CreationFailure.AuthenticationRequired
            409 -> CreationFailure.Conflict(code, responseRequestId)
            408, 425, 429 -> CreationFailure.Offline
            in 500..Int.MAX_VALUE -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, responseRequestId, action)
        })
    }

    /**
     * Used for local validation failures. No request was sent, so there is no request id, and the
     * user action is fixed to "check_request".
     */
    private fun rejected(code: String) = CreationResult.Failure(
        CreationFailure.Rejected(code, null, "check_request")
    )

    /**
     * Only letters, digits and "-_.:" are allowed, so an id cannot add a path segment or a query
     * string. For example, "scene-01" passes, while "a/b" and "a?b" fail. isLetterOrDigit also
     * accepts non-ASCII letters.
     */
    private fun String.isSafeId() = isNotBlank() && length <= 128 &&
        all { it.isLetterOrDigit() || it in "-_.:" }

    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    /**
     * An empty string counts as missing. A numeric primitive is accepted and returned as its text.
     */
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Missing $name")

    /**
     * Absent and JSON null both give null. An object or array value makes jsonPrimitive throw
     * IllegalArgumentException, which the callers treat as a bad response.
     */
    private fun JsonObject.nullableString(name: String): String? = when (val value = this[name]) {
        null, is JsonNull -> null
        else -> value.jsonPrimitive.contentOrNull
    }

    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    /**
     * A present primitive that does not parse as a number yields null rather than an error.
     */
    private fun JsonObject.nullableLong(name: String): Long? =
        this[name]?.jsonPrimitive?.longOrNull

    private fun JsonObject.nullableInt(name: String): Int? =
        this[name]?.jsonPrimitive?.intOrNull

    /**
     * A missing field, or a value that booleanOrNull cannot read, fails the candidate instead of
     * defaulting to false.
     */
    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredHash(name: String): String =
        requiredString(name).also { require(SHA256.matches(it)) }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        /**
         * Requires exactly 64 lowercase hex characters, so an uppercase hash is rejected.
         */
        val SHA256 = Regex("^[a-f0-9]{64}$")
    }
}
