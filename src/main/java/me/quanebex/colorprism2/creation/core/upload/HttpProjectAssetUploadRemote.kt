/*
 * Sends consent, upload-session and add-asset commands to the server as JSON POSTs and maps each
 * reply to a RemoteCreationResult. Each public call builds its body and passes a path, idempotency
 * key and decoder to write. write derives a command id from the key, runs the command through the
 * transport and turns an IOException into Offline. parse decodes 2xx bodies with the required
 * helpers and sorts other statuses using the server's error object. Transfer operations are
 * forwarded unchanged to the supplied UploadTransferRemote.
 */
package me.quanebex.colorprism2.creation.core.upload

import java.io.IOException
import java.security.MessageDigest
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
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.repository.RemoteCreationResult
import okhttp3.HttpUrl

class HttpProjectAssetUploadRemote(
    private val commandTransport: FrozenCommandTransport,
    transferRemote: UploadTransferRemote
) : ProjectAssetUploadRemote, UploadTransferRemote by transferRemote {
    override suspend fun createProjectConsent(
        projectId: String,
        clientAssetIds: List<String>,
        purposes: List<String>,
        policyVersion: String,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteConsentGrant> {
        val body = buildJsonObject {
            put("scope_type", "project")
            put("scope_id", projectId)
            // Each list becomes a JSON array of strings, and an empty list is sent as an empty
            // array.
            put("client_asset_ids", JsonArray(clientAssetIds.map(::JsonPrimitive)))
            put("purposes", JsonArray(purposes.map(::JsonPrimitive)))
            put("policy_version", policyVersion)
        }
        // The path has no project segment, so the project is named only by scope_type and
        // scope_id. The decoder needs a non-empty grant.id.
        return write(
            "POST",
            "consent-grants",
            idempotencyKey,
            body
        ) { root ->
            RemoteConsentGrant(
                root.requiredObject("grant").requiredString("id")
            )
        }
    }

    override suspend fun createProjectUploadSession(
        projectId: String,
        asset: ProjectAssetUploadItemCheckpoint,
        consentGrantId: String,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteUploadSession> {
        val body = buildJsonObject {
            put("client_asset_id", asset.localAssetId.value)
            put("file_name", asset.displayName)
            put("size_bytes", asset.sizeBytes)
            put("sha256", asset.sha256)
            put("mime_hint", asset.mimeType)
            put("consent_grant_id", consentGrantId)
        }
        // Segments are percent-encoded by path, so a projectId of "a/b" yields
        // "projects/a%2Fb/upload-sessions" rather than an extra path level.
        return write("POST", path("projects", projectId, "upload-sessions"), idempotencyKey, body) { root ->
            root.requiredObject("upload_session").toUploadSession()
        }
    }

    override suspend fun addProjectAsset(
        projectId: String,
        assetId: String,
        expectedRevision: Long,
        idempotencyKey: String
    ): RemoteCreationResult<RemoteProjectRevision> {
        val body = buildJsonObject {
            put("expected_revision", expectedRevision)
            put("asset_id", assetId)
        }
        // requiredLong reads the content of revision.revision, so both 7 and "7" decode to 7L.
        return write("POST", path("projects", projectId, "assets"), idempotencyKey, body) { root ->
            RemoteProjectRevision(root.requiredObject("revision").requiredLong("revision"))
        }
    }

    private suspend fun <T> write(
        method: String,
        path: String,
        idempotencyKey: String,
        body: JsonObject,
        decode: (JsonObject) -> T
    ): RemoteCreationResult<T> {
        // Only IOException is mapped here. Any other exception from the transport reaches the
        // caller.
        val outcome = try {
            commandTransport.execute(
                FrozenHttpCommand(
                    id = stableCommandId(idempotencyKey),
                    method = method,
                    relativePath = path,
                    jsonBody = body.toString(),
                    idempotencyKey = idempotencyKey
                )
            )
        } catch (_: IOException) {
            return RemoteCreationResult.Failure(CreationFailure.Offline)
        }
        return parse(outcome, decode)
    }

    // Deterministic command id derived from the SHA-256 hex digest of the idempotency key.
    private fun stableCommandId(idempotencyKey: String): CreationCommandId {
        // Each byte becomes two lowercase hex digits, so the SHA-256 digest always yields 64
        // characters after the prefix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(idempotencyKey.encodeToByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        return CreationCommandId("project-asset-$digest")
    }

    private fun <T> parse(outcome: HttpOutcome, decode: (JsonObject) -> T): RemoteCreationResult<T> {
        if (outcome.status in 200..299) {
            return try {
                // A body that is not a JSON object, or that lacks a required field, throws
                // IllegalArgumentException (kotlinx SerializationException is a subclass). This
                // becomes Unknown carrying the transport's request id.
                RemoteCreationResult.Success(decode(Json.parseToJsonElement(outcome.body).jsonObject))
            } catch (_: IllegalArgumentException) {
                RemoteCreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
            }
        }

        // runCatching lets a non-JSON or error-less body yield null, so the fallbacks below apply.
        val error = runCatching {
            Json.parseToJsonElement(outcome.body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        // For example, a 404 with a plain-text body gives code "http_404" and ends as
        // Rejected("http_404", outcome.requestId, null).
        val code = error?.nullableString("code") ?: "http_${outcome.status}"
        val requestId = error?.nullableString("request_id") ?: outcome.requestId
        val userAction = error?.nullableString("user_action")
        return RemoteCreationResult.Failure(
            when {
                // This case must come before the generic 401 branch, or identity_revoked would
                // read as AuthenticationRequired.
                outcome.status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
                outcome.status == 401 -> CreationFailure.AuthenticationRequired
                outcome.status == 409 -> CreationFailure.Conflict(code, requestId)
                // Timeouts, too-early, rate limiting and every 5xx are reported as Offline, the
                // same as a transport IOException.
                outcome.status == 408 || outcome.status == 425 || outcome.status == 429 || outcome.status >= 500 ->
                    CreationFailure.Offline
                else -> CreationFailure.Rejected(code, requestId, userAction)
            }
        )
    }

    private fun JsonObject.toUploadSession() = RemoteUploadSession(
        id = requiredString("id"),
        status = requiredString("status"),
        currentGenerationId = nullableString("current_generation_id"),
        assetId = nullableString("asset_id"),
        allowedActions = requiredArray("allowed_actions").map { it.jsonPrimitive.content }.toSet()
    )

    private fun JsonObject.requiredObject(name: String): JsonObject =
        this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredLong(name: String): Long =
        get(name)?.jsonPrimitive?.content?.toLongOrNull() ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull

    // Percent-encodes each segment and returns the joined path without its leading slash.
    private fun path(vararg segments: String): String =
        HttpUrl.Builder().scheme("https").host("localhost").apply {
            // The scheme and host exist only so the builder can build. Only the encoded path is
            // kept.
            segments.forEach(::addPathSegment)
        }.build().encodedPath.removePrefix("/")
}
