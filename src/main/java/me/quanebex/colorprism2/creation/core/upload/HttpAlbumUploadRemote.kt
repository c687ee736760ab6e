/*
 * Implements the album upload remote over HTTP, turning each step into a JSON request and decoding
 * the reply. Write steps go through write(), which wraps the body in a FrozenHttpCommand carrying
 * the caller's idempotency key. Reads use the read transport, and content bytes use the binary
 * transport. All three paths map IOException to Offline and share HttpOutcome.parse, which decodes
 * 2xx replies or classifies errors. The ids returned here feed later calls in sequence: session,
 * consent grant, upload session, generation, content, completion.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.IOException
import java.io.InputStream
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import me.quanebex.colorprism2.creation.api.AlbumUploadOrigin
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.core.net.AuthenticatedBinaryTransport
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult

import okhttp3.HttpUrl

/**
 * Holds no mutable state, so concurrent calls share only the three transports.
 */
class HttpAlbumUploadRemote(
    private val commandTransport: FrozenCommandTransport,
    private val readTransport: AuthenticatedReadTransport,
    private val binaryTransport: AuthenticatedBinaryTransport
) : AlbumUploadRemote {
    override suspend fun createSession(
        origin: AlbumUploadOrigin,
        originId: String,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteCreationSession> {
        // Sends origin and origin_id with the caller's key, so a repeated call with the same key
        // can be recognized as the same creation.
        return write(
            method = "POST",
            relativePath = "creation-sessions",
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                put("origin", origin.apiValue)
                put("origin_id", originId)
            }
        ) { root -> root.requiredObject("session").toCreationSession() }
    }

    override suspend fun attachSessionAssets(
        sessionId: String,
        expectedVersion: Long,
        clientAssetIds: List<String>,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteCreationSession> {
        // expected_version carries the version the caller last saw, taken from the version field
        // decoded by toCreationSession.
        return write(
            method = "PATCH",
            relativePath = path("creation-sessions", sessionId),
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                put("expected_version", expectedVersion)
                // Sends the whole selection as a JSON string array, not a delta; an empty list
                // sends [].
                put("selected_client_asset_ids", JsonArray(clientAssetIds.map { JsonPrimitive(it) }))
            }
        ) { root -> root.requiredObject("session").toCreationSession() }
    }

    override suspend fun createConsent(
        sessionId: String,
        clientAssetIds: List<String>,
        purposes: List<String>,
        policyVersion: String,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteConsentGrant> {
        return write(
            method = "POST",
            relativePath = "consent-grants",
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                // The grant is scoped to this creation session and covers exactly the listed
                // assets and purposes.
                put("scope_type", "creation_session")
                put("scope_id", sessionId)
                put("client_asset_ids", JsonArray(clientAssetIds.map { JsonPrimitive(it) }))
                put("purposes", JsonArray(purposes.map { JsonPrimitive(it) }))
                put("policy_version", policyVersion)
            }
        ) { root -> RemoteConsentGrant(root.requiredObject("grant").requiredString("id")) }
    }

    override suspend fun createUploadSession(
        sessionId: String,
        asset: AlbumUploadAssetCheckpoint,
        consentGrantId: String,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteUploadSession> {
        return write(
            method = "POST",
            relativePath = path("creation-sessions", sessionId, "upload-sessions"),
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                // Asset metadata comes from the checkpoint, including the sha256 and size that
                // putContent and completeUpload send again later.
                put("client_asset_id", asset.localAssetId.value)
                put("file_name", asset.displayName)
                put("size_bytes", asset.sizeBytes)
                put("sha256", asset.sha256)
                put("mime_hint", asset.mimeType)
                // Ties the upload session to the grant id returned by createConsent.
                put("consent_grant_id", consentGrantId)
            }
        ) { root -> root.requiredObject("upload_session").toUploadSession() }
    }

    /**
     * The only plain read here, so it carries no idempotency key.
     */
    override suspend fun getUploadSession(uploadSessionId: String): RemoteCreationResult<RemoteUploadSession> =
        read(path("upload-sessions", uploadSessionId)) { root ->
            root.requiredObject("upload_session").toUploadSession()
        }

    override suspend fun createGeneration(
        uploadSessionId: String,
        expectedCurrentGenerationId: String?,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteUploadGeneration> {
        return write(
            method = "POST",
            relativePath = path("upload-sessions", uploadSessionId, "generations"),
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                // Writes an explicit JSON null instead of omitting the key, so the field is always
                // present in the body.
                put("expected_current_generation_id", expectedCurrentGenerationId?.let { JsonPrimitive(it) } ?: JsonNull)
            }
        ) { root -> root.requiredObject("generation").toUploadGeneration() }
    }

    override suspend fun putContent(
        uploadSessionId: String,
        generationId: String,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream
    ): RemoteCreationResult<RemoteUploadGeneration> {
        // Built with path() so each id is encoded as one segment; for example, an id "a/b" becomes
        // "a%2Fb".
        val relativePath = path("upload-sessions", uploadSessionId, "generations", generationId, "content")
        val outcome = try {
            // openContent is passed through uncalled; the binary transport receives the hash and
            // size alongside it.
            binaryTransport.putBinary(relativePath, sha256, sizeBytes, openContent)
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        return outcome.parse { root ->
            root.requiredObject("generation").toUploadGeneration()
        }
    }

    override suspend fun completeUpload(
        uploadSessionId: String,
        generationId: String,
        objectVersion: String,
        sha256: String,
        sizeBytes: Long,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteCompletedUpload> {
        // Confirms the generation, object version, hash and size in one request; the reply yields
        // both the updated session and the id of the job that was started.
        return write(
            method = "POST",
            relativePath = path("upload-sessions", uploadSessionId, "complete"),
            idempotencyKey = idempotencyKey,
            body = buildJsonObject {
                put("generation_id", generationId)
                put("object_version", objectVersion)
                put("sha256", sha256)
                put("size_bytes", sizeBytes)
            },
        ) { root ->
            RemoteCompletedUpload(
                uploadSession = root.requiredObject("upload_session").toUploadSession(),
                ingestJobId = root.requiredObject("job").requiredString("id")
            )
        }
    }

    /**
     * Shared write path: the decode callback runs only on a 2xx reply, and any decode error
     * becomes Unknown rather than escaping.
     */
    private suspend fun <T> write(
        method: String,
        relativePath: String,
        idempotencyKey: String,
        body: JsonObject,
        decode: (JsonObject) -> T
    ): RemoteCreationResult<T> {
        val outcome = try {
            commandTransport.execute(
                FrozenHttpCommand(
                    id = CreationCommandId("album-upload-${UUID.randomUUID()}"),
                    method = method,
                    relativePath = relativePath,
                    jsonBody = body.toString(),
                    idempotencyKey = idempotencyKey
                )
            )
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        // Non-IOException exceptions from the transport are not caught here and reach the caller.
        return outcome.parse(decode)
    }

    private suspend fun <T> read(
        relativePath: String,
        decode: (JsonObject) -> T
    ): RemoteCreationResult<T> {
        val outcome = try {
            readTransport.get(relativePath)
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        return outcome.parse(decode)
    }

    /**
     * kotlinx parse errors and the require* checks both throw IllegalArgumentException, so a
     * malformed 2xx body becomes Unknown carrying the outcome's request id.
     */
    private fun <T> HttpOutcome.parse(
        decode: (JsonObject) -> T
    ): RemoteCreationResult<T> =
        if (status in 200..299) {
            try {
                RemoteCreationResult.Success(decode(Json.parseToJsonElement(body).jsonObject))
            } catch (_: IllegalArgumentException) {
                RemoteCreationResult.Failure(CreationFailure.Unknown(requestId))
            }
        } else {
            RemoteCreationResult.Failure(toFailure())
        }

    private fun HttpOutcome.toFailure(): CreationFailure {
        // runCatching turns an unparsable body, a non-object body or a non-object "error" into
        // null, so classification still works from the status alone.
        val error = runCatching { Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        // Without an error code, one is built from the status; for example, a bare 404 yields
        // Rejected("http_404", requestId, null).
        val code = error?.nullableString("code") ?: "http_$status"
        // A request_id inside the error body wins over the one on the outcome.
        val actualRequestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return when {
            // The identity_revoked check must stay before the general 401 branch, or it would
            // never be reached.
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            // Any 409 is a Conflict, whatever its code.
            status == 409 -> CreationFailure.Conflict(code, actualRequestId)
            // Timeouts, rate limits and server errors are treated as transient.
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(
                code = code,
                requestId = actualRequestId,
                userAction = userAction
            )
        }
    }

    /**
     * Accepts the version as a JSON number or a numeric string, because requiredLong reads the
     * primitive's content.
     */
    private fun JsonObject.toCreationSession(): RemoteCreationSession =
        RemoteCreationSession(requiredString("id"), requiredLong("version"))

    private fun JsonObject.toUploadSession(): RemoteUploadSession =
        RemoteUploadSession(
            id = requiredString("id"),
            status = requiredString("status"),
            currentGenerationId = nullableString("current_generation_id"),
            assetId = nullableString("asset_id"),
            allowedActions = requiredArray("allowed_actions")
                .map { it.jsonPrimitive.content }
                .toSet()
        )

    private fun JsonObject.toUploadGeneration(): RemoteUploadGeneration =
        RemoteUploadGeneration(
            id = requiredString("id"),
            objectVersion = nullableString("object_version")
        )

    /**
     * Throws IllegalArgumentException on absence or a wrong type, which parse maps to Unknown.
     */
    private fun JsonObject.requiredObject(name: String): JsonObject =
        requireNotNull(this[name] as? JsonObject) { "Missing $name" }

    private fun JsonObject.requiredArray(name: String): JsonArray =
        requireNotNull(this[name] as? JsonArray) { "Missing $name" }

    /**
     * An empty string counts as missing, so "" fails just as an absent key does.
     */
    private fun JsonObject.requiredString(name: String): String =
        requireNotNull(nullableString(name)?.takeIf { it.isNotEmpty() }) { "Missing $name" }

    /**
     * Non-numeric content such as "7a" fails; a nested object throws from jsonPrimitive, which is
     * also IllegalArgumentException.
     */
    private fun JsonObject.requiredLong(name: String): Long =
        requireNotNull(this[name]?.jsonPrimitive?.content?.toLongOrNull()) { "Missing $name" }

    /**
     * Absent and JSON null both give null, but an object or array value throws instead.
     */
    private fun JsonObject.nullableString(name: String): String? =
        when (val value = this[name]) {
            null, JsonNull -> null
            else -> value.jsonPrimitive.contentOrNull
        }

    /**
     * Only the encoded path is kept, so the scheme and host never appear in the result, and the
     * leading slash is stripped to keep it relative; for example, path("creation-sessions", "s1")
     * gives "creation-sessions/s1".
     */
    private fun path(vararg segments: String): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .apply { segments.forEach { addPathSegment(it) } }
            .build()
            .encodedPath
            .removePrefix("/")
}
