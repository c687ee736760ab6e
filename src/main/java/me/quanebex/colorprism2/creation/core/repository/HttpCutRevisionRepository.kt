/*
 * Implements the cut-revision repository over HTTP. Each public method checks its inputs locally,
 * then sends either a GET through the read transport or a POST command through the command
 * transport, and turns the response into a CreationResult. An IOException from either transport
 * becomes Offline, and a non-2xx status goes through toFailure. A 2xx body is parsed with the
 * JsonObject helpers; any IllegalArgumentException they raise for a missing or mismatched field
 * becomes Unknown with the response's request id. Commands get a fresh command id on every call
 * and a random idempotency key, except export submission, whose key is derived from the client
 * operation id.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CutExportQuote
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevision
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.CutRevisionSubmitRequest
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.CutTransitionKind
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.VersionEditQuoteReadiness
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * commandIdFactory runs once per command with a suffix naming the operation, so the default gives
 * ids such as cut-initialize-<versionId>-<uuid>. idempotencyKeyFactory runs for every command
 * except submitExport, which derives its key instead.
 */
internal class HttpCutRevisionRepository(
    private val commandTransport: FrozenCommandTransport,
    private val readTransport: AuthenticatedReadTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (String) -> String = { suffix ->
        "cut-$suffix-${UUID.randomUUID()}"
    },
) : CutRevisionRepository {
    override suspend fun loadLatest(versionId: VersionId): CreationResult<CutRevision> {
        // A blank id or one longer than MAX_ID_LENGTH fails with Rejected("invalid_request")
        // before any network call, suggesting refresh_cut_revision.
        if (!versionId.value.validId()) return invalidRequest("refresh_cut_revision")
        // A null outcome here means the read transport threw an IOException, so it is reported as
        // Offline rather than parsed.
        val outcome = read(path("versions", versionId.value, "cut-revisions", "latest"))
            ?: return CreationResult.Failure(CreationFailure.Offline)
        return outcome.parseCutOutcome(versionId)
    }

    override suspend fun initialize(versionId: VersionId): CreationResult<CutRevision> {
        if (!versionId.value.validId()) return invalidRequest("refresh_cut_revision")
        // The POST carries an empty JSON object and a new random idempotency key, so calling this
        // twice sends two distinct keys.
        val outcome = command(
            commandSuffix = "initialize-${versionId.value}",
            relativePath = path("versions", versionId.value, "cut-revisions", "initialize"),
            jsonBody = "{}",
            idempotencyKey = idempotencyKeyFactory(),
        ) ?: return CreationResult.Failure(CreationFailure.Offline)
        return outcome.parseCutOutcome(versionId)
    }

    override suspend fun create(
        versionId: VersionId,
        expectedRevision: Long,
        items: List<CutItem>,
    ): CreationResult<CutRevision> {
        // Revision 0 is accepted here, unlike adaptToCurrentTakes. At least one item is required,
        // and every item must pass validItem.
        if (!versionId.value.validId() || expectedRevision < 0 || items.isEmpty() || !items.all { it.validItem() }) {
            return invalidRequest("adjust_cut")
        }
        val body = buildJsonObject {
            put("expected_revision", expectedRevision)
            putJsonArray("items") {
                // Positions are not sent, so array order carries them: items given with positions
                // 2, 0, 1 go out in the order 0, 1, 2.
                items.sortedBy(CutItem::position).forEach { item ->
                    add(buildJsonObject {
                        put("scene_id", item.sceneId.value)
                        // A missing candidate is written as an explicit JSON null rather than left
                        // out of the item.
                        put("candidate_id", item.candidateId?.let(::JsonPrimitive) ?: JsonNull)
                        put("source_in_ms", item.sourceInMillis)
                        put("source_out_ms", item.sourceOutMillis)
                        put("transition_after", buildJsonObject {
                            put("kind", item.transitionAfter.kind.wireValue)
                            put("duration_ms", item.transitionAfter.durationMillis)
                        })
                    })
                }
            }
        }.toString()
        // The command suffix includes the version and expected revision, for example create-v1-3.
        val outcome = command(
            commandSuffix = "create-${versionId.value}-$expectedRevision",
            relativePath = path("versions", versionId.value, "cut-revisions"),
            jsonBody = body,
            idempotencyKey = idempotencyKeyFactory(),
        ) ?: return CreationResult.Failure(CreationFailure.Offline)
        return outcome.parseCutOutcome(versionId)
    }

    override suspend fun requestExportQuote(cutRevision: CutRevision): CreationResult<CutExportQuote> {
        // The revision must have a non-blank id and version id, a positive revision number, and a
        // 64-character lowercase hex cut hash.
        if (!cutRevision.validCutIdentity()) {
            return invalidRequest("refresh_cut_revision")
        }
        // Posts to versions/{version}/cut-revisions/{revision}/export-quotes with the cut hash the
        // caller expects, so the quote is tied to that exact content.
        val outcome = command(
            commandSuffix = "quote-${cutRevision.sourceVersionId.value}-${cutRevision.revision}",
            relativePath = path(
                "versions",
                cutRevision.sourceVersionId.value,
                "cut-revisions",
                cutRevision.revision.toString(),
                "export-quotes",
            ),
            jsonBody = buildJsonObject {
                put("expected_cut_hash", cutRevision.cutHash)
            }.toString(),
            idempotencyKey = idempotencyKeyFactory(),
        ) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        return try {
            // The quote must echo the requested target. Purpose, kind, version, revision number,
            // revision id and hash are each checked with require, and any mismatch lands in the
            // catch as Unknown.
            val quote = JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("quote")
            val target = quote.requiredObject("target")
            require(quote.requiredString("purpose") == "cut_export")
            require(target.requiredString("kind") == "cut_revision")
            require(target.requiredString("version_id") == cutRevision.sourceVersionId.value)
            require(target.requiredLong("cut_revision") == cutRevision.revision)
            require(target.requiredString("cut_revision_id") == cutRevision.id)
            require(target.requiredString("cut_hash") == cutRevision.cutHash)
            val readiness = quote.requiredString("readiness")
            val expiresAt = quote.requiredString("expires_at")
            // The expiry must parse as an ISO offset date-time. It is checked only for form, and
            // the original string is what gets stored.
            expiresAt.requireDateTime()
            // Identity fields are taken from the argument rather than the body because the require
            // checks above proved them equal. The raw readiness string is kept next to the mapped
            // enum, so an unrecognized value is still visible.
            CreationResult.Success(CutExportQuote(
                id = quote.requiredString("id"),
                sourceVersionId = cutRevision.sourceVersionId,
                cutRevisionId = cutRevision.id,
                cutRevision = cutRevision.revision,
                cutHash = cutRevision.cutHash,
                outputDurationMillis = quote.requiredObject("plan_summary").requiredLong("output_duration_ms"),
                readiness = readiness.toReadiness(),
                rawReadiness = readiness,
                sendsMediaToExternalProvider = quote.requiredObject("upload_scope")
                    .requiredBoolean("sends_media_to_external_provider"),
                expiresAt = expiresAt,
            ))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun adaptToCurrentTakes(
        versionId: VersionId,
        expectedRevision: Long,
    ): CreationResult<CutRevision> {
        // The expected revision must be positive because it also names an existing revision in the
        // request path.
        if (!versionId.value.validId() || expectedRevision <= 0) {
            return invalidRequest("refresh_cut_revision")
        }
        // The suffix and path both carry the expected revision, and the body repeats it as
        // expected_revision.
        val outcome = command(
            commandSuffix = "adapt-${versionId.value}-$expectedRevision",
            relativePath = path(
                "versions",
                versionId.value,
                "cut-revisions",
                expectedRevision.toString(),
                "adapt-current-takes",
            ),
            jsonBody = buildJsonObject {
                put("expected_revision", expectedRevision)
            }.toString(),
            idempotencyKey = idempotencyKeyFactory(),
        ) ?: return CreationResult.Failure(CreationFailure.Offline)
        return outcome.parseCutOutcome(versionId)
    }

    override suspend fun submitExport(request: CutRevisionSubmitRequest): CreationResult<CreationJob> {
        // Submission needs a positive revision, a valid quote id and client operation id, and a
        // well-formed expected hash. Otherwise it fails locally with request_cut_quote as the
        // suggested action.
        if (!request.sourceVersionId.value.validId() ||
            request.cutRevision <= 0 ||
            !request.quoteId.validId() ||
            !SHA256.matches(request.expectedCutHash) ||
            !request.clientOperationId.value.validId()
        ) {
            return invalidRequest("request_cut_quote")
        }
        // The idempotency key is a hash of the client operation id, which is also passed to the
        // transport. Resubmitting the same request therefore repeats the same key, while the
        // command id stays random.
        val outcome = command(
            commandSuffix = "export-${request.clientOperationId.value}",
            relativePath = path(
                "versions",
                request.sourceVersionId.value,
                "cut-revisions",
                request.cutRevision.toString(),
                "exports",
            ),
            jsonBody = buildJsonObject {
                put("quote_id", request.quoteId)
                put("expected_cut_hash", request.expectedCutHash)
                put("client_operation_id", request.clientOperationId.value)
            }.toString(),
            idempotencyKey = request.clientOperationId.value.stableSubmitKey(),
            clientOperationId = request.clientOperationId.value,
        ) ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        return try {
            // On success the body must hold a job object. toJob maps it, and any missing required
            // field becomes Unknown.
            CreationResult.Success(JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("job").toJob())
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Only IOException is turned into null. Any other exception from the transport propagates to
    // the caller.
    private suspend fun read(relativePath: String): HttpOutcome? =
        try {
            readTransport.get(relativePath)
        } catch (_: IOException) {
            null
        }

    // Every command is a POST. clientOperationId stays null except for export submission.
    private suspend fun command(
        commandSuffix: String,
        relativePath: String,
        jsonBody: String,
        idempotencyKey: String,
        clientOperationId: String? = null,
    ): HttpOutcome? = try {
        commandTransport.execute(FrozenHttpCommand(
            id = CreationCommandId(commandIdFactory(commandSuffix)),
            method = "POST",
            relativePath = relativePath,
            jsonBody = jsonBody,
            idempotencyKey = idempotencyKey,
            clientOperationId = clientOperationId,
        ))
    } catch (_: IOException) {
        null
    }

    // The status is checked first, so error bodies never reach the cut parser. A revision whose
    // source_version_id differs from the requested version is rejected as Unknown.
    private fun HttpOutcome.parseCutOutcome(expectedVersionId: VersionId): CreationResult<CutRevision> {
        if (status !in 200..299) return CreationResult.Failure(toFailure())
        return try {
            val json = JSON.parseToJsonElement(body).jsonObject.requiredObject("cut_revision")
            require(json.requiredString("source_version_id") == expectedVersionId.value)
            CreationResult.Success(json.toCutRevision())
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(requestId))
        }
    }

    // Both hashes must be 64 lowercase hex characters. A non-object item element makes jsonObject
    // throw IllegalArgumentException, which the caller's catch also handles.
    private fun JsonObject.toCutRevision(): CutRevision {
        val cutId = requiredString("id")
        val sourceVersionId = VersionId(requiredString("source_version_id"))
        val sourceVersionHash = requiredString("source_version_sha256").also { require(SHA256.matches(it)) }
        val cutRevision = requiredLong("revision")
        val parentId = nullableString("parent_revision_id")
        val items = requiredArray("items").mapIndexed { index, element ->
            val item = element.jsonObject
            val artifactIdentity = item.requiredObject("artifact_identity")
            val transition = item.requiredObject("transition_after")
            val transitionKind = CutTransitionKind.fromWire(transition.requiredString("kind"))
            val position = item.requiredLong("position").toInt()
            // Positions must run 0, 1, 2 in array order: [0,1,2] is accepted, while [0,2] fails at
            // index 1.
            require(position == index)
            CutItem(
                position = position,
                sceneId = SceneId(item.requiredString("scene_id")),
                candidateId = item.nullableString("candidate_id"),
                artifactId = item.requiredString("artifact_id"),
                artifactDurationMillis = artifactIdentity.requiredLong("duration_ms"),
                sourceInMillis = item.requiredLong("source_in_ms"),
                sourceOutMillis = item.requiredLong("source_out_ms"),
                transitionAfter = CutTransition(transitionKind, transition.requiredLong("duration_ms")),
            )
        }
        val outputDuration = requiredLong("output_duration_ms")
        val cutHash = requiredString("cut_hash").also { require(SHA256.matches(it)) }
        val state = requiredBoolean("stale")
        // Each entry must be a JSON primitive; an object or array entry throws
        // IllegalArgumentException from jsonPrimitive.
        val changedSceneIds = requiredArray("changed_scene_ids").map { SceneId(it.jsonPrimitive.content) }
        // Arguments are positional, so this order must match CutRevision's constructor. The stale
        // flag is passed as state.
        return CutRevision(
            cutId,
            sourceVersionId,
            sourceVersionHash,
            cutRevision,
            parentId,
            items,
            outputDuration,
            cutHash,
            state,
            changedSceneIds,
        )
    }

    // Only kind cut_export maps to CUT_EXPORT, and the raw kind and status are kept beside their
    // enums. failureCode is null when error is absent or not an object.
    private fun JsonObject.toJob(): CreationJob {
        val service = requiredString("kind")
        val rawStatus = requiredString("status")
        return CreationJob(
            id = JobId(requiredString("id")),
            projectId = nullableString("project_id")?.let(::ProjectId),
            status = rawStatus.toJobStatus(),
            stage = nullableString("stage"),
            failureCode = this["error"]?.jsonObjectOrNull()?.nullableString("code"),
            kind = if (service == "cut_export") CreationJobKind.CUT_EXPORT else CreationJobKind.UNKNOWN,
            rawKind = service,
            rawStatus = rawStatus,
            allowedActions = buildSet {
                // A missing allowed_actions gives an empty set, and strings other than view_result
                // and cancel are dropped.
                optionalArray("allowed_actions").forEach { action ->
                    when (action.jsonPrimitive.contentOrNull) {
                        "view_result" -> add(CreationJobAction.VIEW_RESULT)
                        "cancel" -> add(CreationJobAction.CANCEL)
                    }
                }
            },
        )
    }

    // CUT requires zero duration and FADE a positive one; any other kind fails. With an artifact
    // 4000 ms long, in 1000 and out 4000 pass, while out 4001 or out equal to in fail.
    private fun CutItem.validItem(): Boolean {
        val validTransition = when (transitionAfter.kind) {
            CutTransitionKind.CUT -> transitionAfter.durationMillis == 0L
            CutTransitionKind.FADE -> transitionAfter.durationMillis > 0
            else -> false
        }
        // candidateId may be null, because validId is then never called and the comparison with
        // false holds.
        return position >= 0 &&
            sceneId.value.validId() &&
            candidateId?.validId() != false &&
            sourceInMillis >= 0 &&
            sourceOutMillis > sourceInMillis &&
            sourceOutMillis <= artifactDurationMillis &&
            validTransition
    }

    private fun CutRevision.validCutIdentity(): Boolean =
        id.validId() &&
            sourceVersionId.value.validId() &&
            revision > 0 &&
            SHA256.matches(cutHash)

    // Length counts UTF-16 chars, so an id of 128 chars passes and 129 fails.
    private fun String.validId(): Boolean = isNotBlank() && length <= MAX_ID_LENGTH

    // Deterministic key so retries of the same export operation are deduplicated server-side.
    private fun String.stableSubmitKey(): String =
        MessageDigest.getInstance("SHA-256")
            .digest("cut-export|$this".toByteArray())
            .joinToString("") { "%02x".format(it) }

    // Each segment is percent-encoded by addPathSegment, and the result is returned without its
    // leading slash. For example, ("versions", "a b", "latest") gives versions/a%20b/latest, so
    // ids cannot inject extra segments.
    private fun path(vararg segments: String): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .apply { segments.forEach(::addPathSegment) }
            .build()
            .encodedPath.removePrefix("/")

    // If the body is not JSON or error is not an object, error is null. The code then falls back
    // to http_<status> and the outcome's request id. A 503 with no body gives Offline, and a 404
    // with code not_found gives Rejected(not_found, requestId, null).
    private fun HttpOutcome.toFailure(): CreationFailure {
        val error = runCatching {
            JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val failureRequestId = error?.nullableString("request_id") ?: requestId
        return when {
            // identity_revoked is tested before the general 401 case, which would otherwise catch
            // it as AuthenticationRequired.
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, failureRequestId)
            // Timeouts, too-early, rate limiting and server errors are all reported as Offline,
            // the same as a transport IOException.
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, failureRequestId, error?.nullableString("user_action"))
        }
    }

    // The request id is null because nothing reached the server. The user action tells the caller
    // which step to retry.
    private fun invalidRequest(userAction: String): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected("invalid_request", null, userAction))

    // Rethrowing as IllegalArgumentException lets a bad expiry reach the same catch that maps
    // malformed quotes to Unknown.
    private fun String.requireDateTime() {
        try {
            OffsetDateTime.parse(this)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException("Invalid quote expiry", error)
        }
    }

    // An unrecognized readiness string maps to UNKNOWN instead of failing the quote.
    private fun String.toReadiness(): VersionEditQuoteReadiness = when (this) {
        "ready" -> VersionEditQuoteReadiness.READY
        "blocked" -> VersionEditQuoteReadiness.BLOCKED
        else -> VersionEditQuoteReadiness.UNKNOWN
    }

    // A status string not listed here maps to UNKNOWN, so a new server status does not fail
    // parsing.
    private fun String.toJobStatus(): CreationJobStatus = when (this) {
        "queued" -> CreationJobStatus.QUEUED
        "running" -> CreationJobStatus.RUNNING
        "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
        "succeeded" -> CreationJobStatus.SUCCEEDED
        "failed" -> CreationJobStatus.FAILED
        "canceled" -> CreationJobStatus.CANCELED
        "reconciling" -> CreationJobStatus.RECONCILING
        else -> CreationJobStatus.UNKNOWN
    }

    // A present but non-object value is treated the same as a missing one.
    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name]?.jsonObjectOrNull() ?: throw IllegalArgumentException("Missing $name")

    // A missing field, or one that is not an array, yields an empty array rather than an error.
    private fun JsonObject.optionalArray(name: String): JsonArray =
        this[name] as? JsonArray ?: JsonArray(emptyList())

    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    // An empty string counts as missing, so required ids and hashes cannot be "".
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    // An absent key and an explicit JSON null both give null. An object or array value makes
    // jsonPrimitive throw IllegalArgumentException.
    private fun JsonObject.nullableString(name: String): String? {
        val value = this[name]
        if (value == null || value is JsonNull) return null
        return value.jsonPrimitive.contentOrNull
    }

    // A non-integer value such as 1.5 gives null from longOrNull and is reported as missing.
    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        /**
         * Matches exactly 64 lowercase hex digits, so an uppercase hash is rejected both in local
         * checks and in parsed responses.
         */
        val SHA256 = Regex("^[a-f0-9]{64}$")
        const val MAX_ID_LENGTH = 128
    }
}
