/*
 * Fetches the background-music catalog through an authenticated transport and turns the reply into
 * a CreationResult. A 2xx body is parsed as JSON, and each item is checked field by field and
 * mapped to a BgmTrack. Any parse or validation error becomes an Unknown failure carrying the
 * transport's request id. Non-2xx replies go through toFailure, which reads an optional error
 * object to pick the failure kind. An IOException maps straight to Offline.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import me.quanebex.colorprism2.creation.api.AudioRepository
import me.quanebex.colorprism2.creation.api.BgmCatalogPage
import me.quanebex.colorprism2.creation.api.BgmId
import me.quanebex.colorprism2.creation.api.BgmSource
import me.quanebex.colorprism2.creation.api.BgmTrack
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

class HttpAudioRepository(private val transport: AuthenticatedReadTransport) : AudioRepository {
    override suspend fun listBgmTracks(): CreationResult<BgmCatalogPage> {
        val outcome = try {
            transport.get("audio/bgm-tracks")
        } catch (e: IOException) {
            // A thrown IOException means no reply arrived, so there is no status or request id to
            // report.
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Malformed JSON (kotlinx SerializationException), failed require checks and wrong-type
        // jsonObject/jsonPrimitive casts all throw IllegalArgumentException, so the catch below
        // turns any bad 2xx body into Unknown.
        return if (outcome.status in 200..299) try {
            val root = JSON.parseToJsonElement(outcome.body).jsonObject
            val items = root.requiredArray("items").map { it.jsonObject.toBgmTrack() }
            // Two items with the same bgm_id reject the whole page rather than keeping one of
            // them.
            require(items.map { it.id }.distinct().size == items.size) { "Duplicate BGM ID" }
            CreationResult.Success(BgmCatalogPage(root.requiredString("request_id"), items))
        } catch (e: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        } else CreationResult.Failure(outcome.toFailure())
    }

    private fun JsonObject.toBgmTrack(): BgmTrack {
        val id = requiredString("bgm_id")
        // A single over-long or invalid field fails the entire catalog, because the catch sits
        // outside the map, not per item.
        require(id.length <= MAX_ID_LENGTH)
        val title = requiredString("title")
        require(title.length <= MAX_TITLE_LENGTH)
        val sourceKind = requiredString("source")
        val licenseRef = requiredString("license_ref")
        require(licenseRef.length <= MAX_LICENSE_REF_LENGTH)
        val duration = requiredLong("duration_ms")
        require(duration > 0)
        // An unrecognised source string maps to UNKNOWN, but its original text is kept in
        // rawSource.
        return BgmTrack(
            id = BgmId(id),
            title = title,
            source = when (sourceKind) {
                "licensed_catalog" -> BgmSource.LICENSED_CATALOG
                "project_asset" -> BgmSource.PROJECT_ASSET
                else -> BgmSource.UNKNOWN
            },
            rawSource = sourceKind,
            licenseRef = licenseRef,
            durationMillis = duration,
            available = requiredBoolean("available"),
        )
    }

    private fun HttpOutcome.toFailure(): CreationFailure {
        // A body that isn't JSON, or that has no object-valued error field, leaves error null, so
        // the fallbacks below apply.
        val error = runCatching {
            JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        // Example: a 404 whose body has no error object yields code "http_404" and the transport's
        // request id.
        val code = error?.nullableString("code") ?: "http_$status"
        val failureRequestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        // 401 and 409 are matched before the general branch. Example: 403 gives Rejected, while
        // 408, 425, 429 and 503 give Offline. A 3xx status also lands in Rejected, since it is
        // below 500.
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, failureRequestId)
            // Timeouts, throttling and server errors are treated as transient connectivity problems.
            status != 408 && status != 425 && status != 429 && status < 500 ->
                CreationFailure.Rejected(code, failureRequestId, userAction)
            else -> CreationFailure.Offline
        }
    }

    /**
     * An empty string counts as missing, just like an absent key or JSON null.
     */
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    /**
     * JSON null yields null, and a number or boolean comes back as its text. An object or array
     * throws IllegalArgumentException from jsonPrimitive.
     */
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    private fun JsonObject.requiredLong(name: String): Long =
        this[name]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredArray(name: String): JsonArray =
        this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")

    private companion object {
        // Unknown keys are ignored, so extra fields sent by the server don't make parsing fail.
        val JSON = Json { ignoreUnknownKeys = true }
        const val MAX_ID_LENGTH = 128
        const val MAX_TITLE_LENGTH = 120
        const val MAX_LICENSE_REF_LENGTH = 256
    }
}
