/*
 * Quotes and submits edits that trim a version to a time window, by sending JSON POST commands
 * through a FrozenCommandTransport. Both public methods take the same path: check the inputs
 * locally, build a FrozenHttpCommand, execute it (an IOException becomes Offline), turn a non-2xx
 * outcome into a CreationFailure from its status and the body's error object, and parse a 2xx body
 * with the required-field helpers. Any IllegalArgumentException thrown while parsing becomes
 * Unknown, carrying the outcome's request id. Quotes take their idempotency key from
 * idempotencyKeyFactory, while submissions hash the client operation id, so the same operation
 * always sends the same key.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionEditQuote
import me.quanebex.colorprism2.creation.api.VersionEditQuoteReadiness
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionEditSubmitRequest
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * Both factories can be injected. The defaults give a random UUID key and a command id of the form
 * "version-edit-<suffix>-<uuid>".
 */
internal class HttpVersionEditRepository(
    private val transport: FrozenCommandTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (String) -> String = { suffix -> "version-edit-$suffix-${UUID.randomUUID()}" },
) : VersionEditRepository {
    override suspend fun requestQuote(
        versionId: VersionId,
        expectedVersionSha256: String,
        windowInMillis: Long,
        windowOutMillis: Long,
    ): CreationResult<VersionEditQuote> {
        // Bad input is refused before any network call, so the Rejected failure has no request id
        // to report.
        if (!validRequest(versionId, expectedVersionSha256, windowInMillis, windowOutMillis)) {
            return CreationResult.Failure(
                CreationFailure.Rejected(
                    code = "invalid_request",
                    requestId = null,
                    userAction = "adjust_edit_window",
                )
            )
        }
        // For version "v1", the default factory yields an id like "version-edit-quote-v1-<uuid>".
        val command = FrozenHttpCommand(
            id = CreationCommandId(
                commandIdFactory("quote-${versionId.value}")
            ),
            method = "POST",
            relativePath = path("versions", versionId.value, "edit-quotes"),
            jsonBody = buildJsonObject {
                put("expected_version_sha256", expectedVersionSha256)
                put("window_in_ms", windowInMillis)
                put("window_out_ms", windowOutMillis)
            }.toString(),
            idempotencyKey = idempotencyKeyFactory(),
        )
        // A null result here means the transport threw an IOException, which execute maps to null.
        val outcome = execute(command)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) {
            return CreationResult.Failure(outcome.toFailure())
        }
        return try {
            // kotlinx's SerializationException and the jsonObject cast both throw
            // IllegalArgumentException subtypes, so a malformed body lands in the catch below
            // along with missing fields.
            val quote = JSON.parseToJsonElement(outcome.body).jsonObject.requiredObject("quote")
            val target = quote.requiredObject("target")
            val upload = quote.requiredObject("upload_scope")
            // The quote must echo the requested version and hash, so a quote for a different
            // target or revision is turned into Unknown instead of being returned.
            require(quote.requiredString("purpose") == "version_edit")
            require(target.requiredString("kind") == "version")
            require(target.requiredString("version_id") == versionId.value)
            require(target.requiredString("version_sha256") == expectedVersionSha256)
            val sendsMedia = upload.requiredBoolean("sends_media_to_external_provider")
            // A quote that would send media to an outside provider is refused as if it were
            // malformed.
            require(!sendsMedia) {
                "Version edits must remain local"
            }
            // A readiness value other than ready or blocked maps to UNKNOWN, while the raw string
            // is kept in rawReadiness.
            val readiness = quote.requiredString("readiness")
            val expiresAt = quote.requiredString("expires_at")
            // Only checks that the value parses; the raw string is stored. A value with no offset
            // fails here.
            requireDateTime(expiresAt)
            CreationResult.Success(
                VersionEditQuote(
                    id = quote.requiredString("id"),
                    versionId = versionId,
                    sourceVersionSha256 = expectedVersionSha256,
                    windowInMillis = windowInMillis,
                    windowOutMillis = windowOutMillis,
                    readiness = when (readiness) {
                        "ready" -> VersionEditQuoteReadiness.READY
                        "blocked" -> VersionEditQuoteReadiness.BLOCKED
                        else -> VersionEditQuoteReadiness.UNKNOWN
                    },
                    rawReadiness = readiness,
                    sendsMediaToExternalProvider = sendsMedia,
                    expiresAt = expiresAt,
                )
            )
        } catch (_: IllegalArgumentException) {
            // Uses the transport's request id, because the body could not be trusted to give one.
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    override suspend fun submit(request: VersionEditSubmitRequest): CreationResult<CreationJob> {
        // Beyond the window checks, the quote id and client operation id must each be non-blank
        // and at most 128 characters.
        if (!validRequest(
                request.versionId,
                request.expectedVersionSha256,
                request.windowInMillis,
                request.windowOutMillis,
            ) || !request.quoteId.validId() || !request.clientOperationId.value.validId()
        ) {
            return CreationResult.Failure(
                CreationFailure.Rejected(
                    code = "invalid_request",
                    requestId = null,
                    userAction = "adjust_edit_window",
                )
            )
        }
        val command = FrozenHttpCommand(
            id = CreationCommandId(
                commandIdFactory(
                    "submit-${request.clientOperationId.value}"
                )
            ),
            method = "POST",
            relativePath = path("versions", request.versionId.value, "edits"),
            jsonBody = buildJsonObject {
                put("quote_id", request.quoteId)
                put("expected_version_sha256", request.expectedVersionSha256)
                put("window_in_ms", request.windowInMillis)
                put("window_out_ms", request.windowOutMillis)
                put("client_operation_id", request.clientOperationId.value)
            }.toString(),
            idempotencyKey = stableSubmitKey(request.clientOperationId.value),
            clientOperationId = request.clientOperationId.value,
        )
        val outcome = execute(command)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) {
            return CreationResult.Failure(outcome.toFailure())
        }
        return try {
            // A job field that is missing or malformed throws inside toJob and ends in the Unknown
            // branch below.
            val body = JSON.parseToJsonElement(outcome.body).jsonObject
            CreationResult.Success(body.requiredObject("job").toJob())
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Only IOException is absorbed. Any other exception from the transport, including
    // cancellation, propagates to the caller.
    private suspend fun execute(command: FrozenHttpCommand): HttpOutcome? = try {
        transport.execute(command)
    } catch (_: IOException) {
        null
    }

    // With in=1000, out=31000, the span is 30000 and passes. out=31001 exceeds the limit, and
    // out=1000 fails because out must be strictly greater. The hash must be 64 lowercase hex
    // characters.
    private fun validRequest(
        versionId: VersionId,
        expectedVersionSha256: String,
        windowInMillis: Long,
        windowOutMillis: Long,
    ) = versionId.value.validId() && SHA256.matches(expectedVersionSha256) &&
        windowInMillis >= 0 && windowOutMillis > windowInMillis &&
        windowOutMillis - windowInMillis <= MAX_EDIT_DURATION_MILLIS

    // A blank id, or one longer than MAX_ID_LENGTH characters, is refused.
    private fun String.validId() = isNotBlank() && length <= MAX_ID_LENGTH

    // Deterministic idempotency key so retries of the same operation are deduplicated.
    private fun stableSubmitKey(clientOperationId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(
                "version-edit|$clientOperationId"
                    .toByteArray(Charsets.UTF_8)
            )
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    // Each segment goes through HttpUrl so it is percent-encoded on its own; a space becomes %20
    // and a slash becomes %2F instead of starting a new segment. The host is used only to build
    // the URL, and the leading slash is stripped to keep the path relative.
    private fun path(vararg segments: String): String {
        val url = HttpUrl.Builder().scheme("https").host("localhost")
        segments.forEach(url::addPathSegment)
        return url.build().encodedPath.removePrefix("/")
    }

    // An unrecognised status or kind maps to UNKNOWN, while the raw strings are kept alongside. A
    // missing allowed_actions gives an empty set, and unknown actions are dropped; an entry that
    // is not a primitive throws and fails the parse.
    private fun JsonObject.toJob(): CreationJob {
        val kind = requiredString("kind")
        val status = requiredString("status")
        return CreationJob(
            JobId(requiredString("id")),
            nullableString("project_id")?.let { ProjectId(it) },
            when (status) {
                "failed" -> CreationJobStatus.FAILED
                "queued" -> CreationJobStatus.QUEUED
                "canceled" -> CreationJobStatus.CANCELED
                "succeeded" -> CreationJobStatus.SUCCEEDED
                "cancel_requested" -> CreationJobStatus.CANCEL_REQUESTED
                "running" -> CreationJobStatus.RUNNING
                "reconciling" -> CreationJobStatus.RECONCILING
                else -> CreationJobStatus.UNKNOWN
            },
            nullableString("stage"),
            (this["error"] as? JsonObject)?.nullableString("code"),
            if (kind == "version_edit") CreationJobKind.VERSION_EDIT else CreationJobKind.UNKNOWN,
            kind,
            status,
            optionalArray("allowed_actions").mapNotNull { element ->
                when (element.jsonPrimitive.contentOrNull) {
                    "cancel" -> CreationJobAction.CANCEL
                    "view_result" -> CreationJobAction.VIEW_RESULT
                    else -> null
                }
            }.toSet(),
        )
    }

    // A body that is not JSON, or has no error object, is ignored through runCatching. The code
    // then falls back to "http_<status>", e.g. "http_404", and the request id falls back to the
    // transport's.
    private fun HttpOutcome.toFailure(): CreationFailure {
        val error = runCatching {
            JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val failureRequestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return when {
            // The 401 cases are checked before the general 4xx rule, so an auth failure is never
            // reported as Rejected.
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, failureRequestId)
            // Status 408, 425, 429 and every 5xx fall through to Offline. Other codes below 500,
            // such as 400 or 404, become Rejected with the body's user_action.
            status != 408 && status != 425 && status != 429 && status < 500 ->
                CreationFailure.Rejected(code, failureRequestId, userAction)
            else -> CreationFailure.Offline
        }
    }

    // The parse error is wrapped as IllegalArgumentException so requestQuote's single catch
    // handles it like any other bad field.
    private fun requireDateTime(value: String) {
        try {
            OffsetDateTime.parse(value)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException(
                "Invalid quote expiry",
                error,
            )
        }
    }

    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    // An empty string counts as missing, the same as an absent key or JSON null.
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    // JSON null gives null, but an array or object value makes jsonPrimitive throw
    // IllegalArgumentException. A number gives its text.
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    // A missing key or a non-array value both yield an empty array.
    private fun JsonObject.optionalArray(name: String): JsonArray =
        this[name] as? JsonArray ?: JsonArray(emptyList())

    private companion object {
        const val MAX_EDIT_DURATION_MILLIS = 30_000L
        const val MAX_ID_LENGTH = 128
        // Only lowercase hex matches, so an uppercase hash is refused by validRequest.
        val SHA256 = Regex("^[a-f0-9]{64}$")
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
