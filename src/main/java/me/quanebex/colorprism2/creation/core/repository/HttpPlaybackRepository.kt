/*
 * Asks the server to open a playback session for one version and turns the reply into a checked
 * PlaybackAccess or a CreationFailure. createSession first checks the version id, then sends one
 * POST through the transport. Transport IOExceptions become Offline, and non-2xx replies go
 * through toFailure. A 2xx body is read as JSON, and every field rule throws
 * IllegalArgumentException. That single exception type is caught once and reported as Unknown. The
 * JSON helpers and path are private, and only createSession calls them.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Both factories are called once per createSession call. So each call gets a fresh idempotency key
 * and a command id of the form "playback-<versionId>-<random UUID>".
 */
class HttpPlaybackRepository(
    private val transport: FrozenCommandTransport,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
    private val commandIdFactory: (String) -> String = { suffix -> "playback-$suffix-${UUID.randomUUID()}" },
) : PlaybackRepository {
    override suspend fun createSession(id: VersionId): CreationResult<PlaybackAccess> {
        val versionId = id.value
        // Ids that are blank or longer than 128 characters are rejected before any request is
        // made. They return invalid_request with the refresh_version action and no request id.
        if (versionId.isBlank() || versionId.length > MAX_ID_LENGTH) return invalidRequest()
        val outcome = try {
            transport.execute(
                FrozenHttpCommand(
                    id = CreationCommandId(commandIdFactory(versionId)),
                    method = "POST",
                    relativePath = path("versions", versionId, "playback-sessions"),
                    jsonBody = "{}",
                    idempotencyKey = idempotencyKeyFactory(),
                ),
            )
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Any status outside 2xx is mapped by toFailure. For example, 503 becomes Offline and 404
        // becomes Rejected.
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        val json = try {
            // jsonObject throws IllegalArgumentException when the body is valid JSON but not an
            // object, so that case lands in the same catch as malformed text.
            JSON.parseToJsonElement(outcome.body).jsonObject
        } catch (_: IllegalArgumentException) {
            return CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
        // A request_id in the body takes priority over the one carried by the transport outcome.
        val requestId = json.nullableString("request_id") ?: outcome.requestId
        // Every check in this block signals failure with IllegalArgumentException. The final catch
        // turns any of them into Unknown, keeping the request id found above.
        return try {
            val playbackUrl = json.requiredString("url").toHttpUrlOrNull()
                ?.takeIf { it.scheme == "http" || it.isHttps }
                ?.takeIf { it.username.isEmpty() && it.password.isEmpty() && it.fragment == null }
                ?: throw IllegalArgumentException("Playback URL must use HTTP(S) without credentials or fragment")
            // The expiry is parsed only to validate it; the original string is what gets stored.
            val expiresAt = json.requiredString("expires_at")
            try {
                OffsetDateTime.parse(expiresAt)
            } catch (error: DateTimeParseException) {
                // The parse error is rethrown as IllegalArgumentException so the single catch
                // below also handles it.
                throw IllegalArgumentException("Invalid playback expiry", error)
            }
            val mimeType = json.requiredString("mime_type").also {
                require(it.length <= MAX_MIME_TYPE_LENGTH)
            }
            val contentLength = json.requiredLong("content_length").also { require(it > 0) }
            // The digest must be exactly 64 lowercase hex characters, so an uppercase digest
            // fails.
            val sha256 = json.requiredString("sha256").also { require(SHA256.matches(it)) }
            val rangeSupported = json.requiredBoolean("range_supported")
            CreationResult.Success(
                PlaybackAccess(
                    versionId = id,
                    requestId = requestId,
                    url = playbackUrl.toString(),
                    expiresAt = expiresAt,
                    mimeType = mimeType,
                    contentLengthBytes = contentLength,
                    sha256 = sha256,
                    rangeSupported = rangeSupported,
                ),
            )
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(requestId))
        }
    }

    // Percent-encodes each segment by building a throwaway URL and keeping only its path.
    private fun path(vararg segments: String): String {
        // The scheme and host only make the builder valid and are thrown away. For example,
        // segments "versions", "a/b" give "versions/a%2Fb", so ids cannot add path levels.
        val builder = HttpUrl.Builder().scheme("https").host("localhost")
        segments.forEach(builder::addPathSegment)
        return builder.build().encodedPath.removePrefix("/")
    }

    private fun HttpOutcome.toFailure(): CreationFailure {
        // An error body that cannot be parsed is ignored, and code then falls back to
        // "http_<status>", such as "http_404".
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val requestId = error?.nullableString("request_id") ?: requestId
        val action = error?.nullableString("user_action")
        // The identity_revoked check must stay ahead of the plain 401 branch, or that branch would
        // hide it.
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId)
            // Timeouts, too-early, rate limiting and any 5xx are reported as Offline rather than
            // Rejected.
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, requestId, action)
        }
    }

    private fun invalidRequest(): CreationResult.Failure =
        CreationResult.Failure(
            CreationFailure.Rejected(
                code = "invalid_request",
                requestId = null,
                userAction = "refresh_version",
            ),
        )

    // An empty string counts as missing, and so do a JSON null and an absent key.
    private fun JsonObject.requiredString(name: String) =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    // This returns null for an absent key or a JSON null. A value that is an object or array makes
    // jsonPrimitive throw IllegalArgumentException.
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    private companion object {
        const val MAX_ID_LENGTH = 128
        const val MAX_MIME_TYPE_LENGTH = 100
        val SHA256 = Regex("^[a-f0-9]{64}$")
        val JSON = Json {
            ignoreUnknownKeys = true
        }
    }
}
