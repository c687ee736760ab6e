/*
 * Reads a story catalog over HTTP and manages story favorites. Catalog reads go straight through
 * OkHttp with a longer read timeout. Favorite reads and writes go through optional injected
 * transports. Each request resolves a relative path against one validated base URL and maps an
 * IOException to Offline. A non-2xx status becomes a CreationFailure built from an optional
 * "error" object in the body. A 2xx body is decoded by strict field helpers that throw
 * IllegalArgumentException, and the request boundary turns that into an Unknown failure carrying a
 * request id.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteStory
import me.quanebex.colorprism2.creation.api.FavoriteStoryPage
import me.quanebex.colorprism2.creation.api.StoryCard
import me.quanebex.colorprism2.creation.api.StoryCatalogIssue
import me.quanebex.colorprism2.creation.api.StoryCatalogPage
import me.quanebex.colorprism2.creation.api.StoryCover
import me.quanebex.colorprism2.creation.api.StoryDetail
import me.quanebex.colorprism2.creation.api.StoryId
import me.quanebex.colorprism2.creation.api.StoryRepository
import me.quanebex.colorprism2.creation.api.StorySummary
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import me.quanebex.colorprism2.creation.core.net.validatedApiBaseUrl

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * When either favorites transport is null, the favorite methods that need it return Rejected
 * "unsupported_story_favorites" without touching the network. The default key factory yields
 * 36-character UUID strings, which pass the 16..128 printable-ASCII check in writeStoryFavorite.
 */
class HttpStoryCatalogRepository(
    baseUrl: String,
    private val client: OkHttpClient,
    allowLoopbackHttp: Boolean = false,
    private val favoriteReadTransport: AuthenticatedReadTransport? = null,
    private val favoriteCommandTransport: FrozenCommandTransport? = null,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
) : StoryRepository {
    // Computed once at construction. Every relative path and media URL is resolved against this
    // value, and its string form is the prefix that media URLs must keep.
    private val apiBaseUrl = baseUrl.validatedApiBaseUrl(
        label = "Story catalog API",
        allowLoopbackHttp = allowLoopbackHttp,
    )
    // OkHttp's newBuilder shares the original client's connection pool and dispatcher and only
    // overrides the read timeout. Only catalog reads through get use this client.
    private val storyReadClient = client.newBuilder()
        .readTimeout(STORY_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    // "items" must be an array, or the page fails as Unknown. A missing "issues" array becomes an
    // empty list, and "request_id" may be absent.
    override suspend fun listStories(): CreationResult<StoryCatalogPage> = get("stories") { root ->
        StoryCatalogPage(
            items = root.requiredArray("items").map { it.jsonObject.toSummary() },
            issues = root.optionalArray("issues").map { it.jsonObject.toIssue() },
            requestId = root.nullableString("request_id"),
        )
    }

    override suspend fun getStory(storyId: StoryId): CreationResult<StoryDetail> {
        // Ids are checked locally, so a blank or over-128-character id fails without a request.
        if (storyId.value.isBlank() || storyId.value.length > MAX_ID_LENGTH) {
            return CreationResult.Failure(
                CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = "refresh"),
            )
        }
        // Percent-encode the id as a single path segment.
        val encodedStoryId = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .addPathSegment(storyId.value)
            .build()
            .encodedPath
            .removePrefix("/")
            .substringAfter('/')
        // Because addPathSegment encodes '/', an id like "a/b c" becomes "a%2Fb%20c" and cannot
        // add extra path segments. The trailing substringAfter('/') therefore finds no slash and
        // returns the segment unchanged.
        return get("stories/$encodedStoryId?view=compact") { root -> root.toDetail() }
    }

    override suspend fun listStoryFavorites(cursor: String?, limit: Int): CreationResult<FavoriteStoryPage> {
        // A page is valid only with limit in 1..100 and a cursor that is either null or 1..512
        // characters long.
        invalidPageRequest(cursor, limit)?.let { return CreationResult.Failure(it) }
        val transport = favoriteReadTransport
            ?: return CreationResult.Failure(unsupportedStoryFavorites())
        val outcome = try {
            // The path carries limit and optional cursor as an encoded query, for example
            // "story-favorites?limit=20".
            transport.get(listPath("story-favorites", cursor, limit))
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        // Each item must hold a "story" object and a non-blank "favorited_at". One bad item fails
        // the whole page.
        return outcome.decodeOutcome { root ->
            FavoriteStoryPage(
                items = root.requiredArray("items").map { item ->
                    val obj = item.jsonObject
                    FavoriteStory(
                        story = obj.requiredObject("story").toSummary(),
                        favoritedAt = obj.requiredString("favorited_at"),
                    )
                },
                nextCursor = root.nullableString("next_cursor"),
            )
        }
    }

    // Sends PUT with an empty JSON object body. The response wraps the result in a "favorite"
    // object.
    override suspend fun addStoryFavorite(storyId: StoryId): CreationResult<FavoriteStory> =
        writeStoryFavorite("PUT", storyId) { root ->
            val favorite = root.requiredObject("favorite")
            FavoriteStory(
                story = favorite.requiredObject("story").toSummary(),
                favoritedAt = favorite.requiredString("favorited_at"),
            )
        }

    override suspend fun removeStoryFavorite(storyId: StoryId): CreationResult<Unit> =
        writeStoryFavorite("DELETE", storyId) { root ->
            require(root.requiredString("status") == "deleted") { "Story favorite was not deleted" }
            Unit
        }

    private suspend fun <T> get(relativePath: String, decode: (JsonObject) -> T): CreationResult<T> {
        // A path that cannot be resolved into a URL yields Rejected without a network call.
        val url = apiBaseUrl.resolve(relativePath)
            ?: return CreationResult.Failure(
                CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = "refresh"),
            )
        val outcome = try {
            storyReadClient.execute(Request.Builder().url(url).get().build())
        } catch (_: IOException) {
            // This also catches body-read IOExceptions, because execute rethrows them through the
            // continuation.
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        // Malformed JSON, a non-object root and missing required fields all surface as
        // IllegalArgumentException. In that case the request id is taken from the body when it
        // parses, else from the header. An IllegalStateException uses only the header id.
        return try {
            CreationResult.Success(decode(json.parseToJsonElement(outcome.body).jsonObject))
        } catch (_: IllegalArgumentException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestIdFromBody()))
        } catch (_: IllegalStateException) {
            CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
        }
    }

    // Bridges OkHttp's callback API into a suspend call, resuming exactly once with either the
    // outcome or the exception.
    private suspend fun OkHttpClient.execute(request: Request): HttpStoryOutcome = suspendCancellableCoroutine { continuation ->
        val call = newCall(request)
        // Cancelling the coroutine cancels the HTTP call, so an abandoned read does not keep the
        // connection busy.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            // The body is read fully into memory inside use, so the response is closed on every
            // path. A read failure goes to resumeWithException rather than escaping the callback
            // thread.
            override fun onResponse(call: Call, response: Response) {
                runCatching {
                    response.use {
                        HttpStoryOutcome(
                            status = it.code,
                            body = it.body?.string().orEmpty(),
                            requestId = it.header("X-Request-ID"),
                        )
                    }
                }.fold(
                    { outcome -> continuation.resume(outcome) { _, _, _ -> } },
                    { error -> continuation.resumeWithException(error) },
                )
            }
        })
    }

    // Checks run in a fixed order: id, transport, then idempotency key. An invalid id is reported
    // even when favorites are unsupported.
    private suspend fun <T> writeStoryFavorite(
        method: String,
        storyId: StoryId,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        if (storyId.value.isBlank() || storyId.value.length > MAX_ID_LENGTH) {
            return CreationResult.Failure(
                CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = "refresh"),
            )
        }
        val transport = favoriteCommandTransport
            ?: return CreationResult.Failure(unsupportedStoryFavorites())
        // Each call draws a fresh key, so a repeated add or remove after a failure is sent as a
        // new request.
        val idempotencyKey = idempotencyKeyFactory()
        // Keys must be 16..128 printable ASCII characters.
        if (
            idempotencyKey.length !in 16..128 ||
            idempotencyKey.any { value -> value.code !in 0x20..0x7E }
        ) {
            // Unlike the id check, a bad key suggests "retry", because the next call generates a
            // new key.
            return CreationResult.Failure(
                CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = "retry"),
            )
        }
        // Each command gets a random command id. The path is "story-favorites/" plus the encoded
        // story id, for example "story-favorites/x%2Fy" for "x/y".
        val command = FrozenHttpCommand(
            id = CreationCommandId("story-favorite-${UUID.randomUUID()}"),
            method = method,
            relativePath = path("story-favorites", storyId.value),
            jsonBody = "{}",
            idempotencyKey = idempotencyKey,
        )
        val outcome = try {
            transport.execute(command)
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return CreationResult.Failure(outcome.toFailure())
        return outcome.decodeOutcome(decode)
    }

    private fun unsupportedStoryFavorites(): CreationFailure.Rejected =
        CreationFailure.Rejected(code = "unsupported_story_favorites", requestId = null, userAction = null)

    // Uses the same decode and exception-to-failure rules as get, for outcomes returned by the
    // injected transports.
    private fun <T> HttpOutcome.decodeOutcome(decode: (JsonObject) -> T): CreationResult<T> = try {
        CreationResult.Success(decode(json.parseToJsonElement(body).jsonObject))
    } catch (_: IllegalArgumentException) {
        CreationResult.Failure(CreationFailure.Unknown(requestIdFromBody()))
    } catch (_: IllegalStateException) {
        CreationResult.Failure(CreationFailure.Unknown(requestId))
    }

    // Falls back to the outcome's own requestId when the body is not a JSON object or has no
    // "request_id".
    private fun HttpOutcome.requestIdFromBody(): String? =
        runCatching { json.parseToJsonElement(body).jsonObject.nullableString("request_id") }
            .getOrNull()
            ?: requestId

    // Error fields come from body.error, with defaults for a missing body: code "http_<status>"
    // and the header request id. For example, 401 with code "identity_revoked" becomes
    // IdentityRevoked, 503 becomes Offline, and a bare 404 becomes Rejected("http_404", header id,
    // null).
    private fun HttpOutcome.toFailure(): CreationFailure {
        val error = runCatching {
            json.parseToJsonElement(body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val requestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId)
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, requestId, userAction)
        }
    }

    // For limit 20 and cursor "a b" this returns "story-favorites?limit=20&cursor=a%20b". The
    // query is never null because limit is always added.
    private fun listPath(resource: String, cursor: String?, limit: Int): String {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .addPathSegment(resource)
            .addQueryParameter("limit", limit.toString())
            .apply { cursor?.let { addQueryParameter("cursor", it) } }
            .build()
        return "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}"
    }

    // Each segment is percent-encoded on its own, and the leading slash is dropped so the result
    // resolves relative to the base URL.
    private fun path(vararg segments: String): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .apply { segments.forEach(::addPathSegment) }
        .build()
        .encodedPath
        .removePrefix("/")

    private fun invalidPageRequest(cursor: String?, limit: Int): CreationFailure? =
        if (
            limit in 1..100 &&
            (cursor == null || (cursor.isNotEmpty() && cursor.length <= MAX_CURSOR_LENGTH))
        ) {
            null
        } else {
            CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = "refresh")
        }

    // The preview URL prefers "cover_preview_url", then "cover_media_url" rewritten to its preview
    // form. The cover card id falls back from "cover_card_id" to cover.primary_card_id, then to
    // the id parsed from that preview URL.
    private fun JsonObject.toSummary(): StorySummary {
        val cover = optionalObject("cover")?.toCover()
        val previewUrl = nullableMediaUrl("cover_preview_url")
            ?: nullableMediaUrl("cover_media_url")?.toStoryPreviewUrl()
        return StorySummary(
            id = StoryId(requiredString("story_id")),
            title = requiredString("title"),
            available = requiredBoolean("available"),
            cardCount = requiredInt("card_count"),
            mediaCount = requiredInt("media_count"),
            coverMediaUrl = previewUrl,
            unavailableReasons = optionalArray("unavailable_reasons").map { it.jsonObject.toIssue() },
            coverCardId = nullableNonBlankString("cover_card_id")
                ?: cover?.primaryCardId
                ?: previewUrl?.cardIdFromMediaUrl(),
            cover = cover,
        )
    }

    // The cover is chosen from several fallbacks. An explicit id comes from "cover_card_id" or
    // cover.primary_card_id. Otherwise a card named by the preview URL is used if it is available
    // with media, and otherwise the first available card with media.
    private fun JsonObject.toDetail(): StoryDetail {
        val cardList = requiredArray("cards").map { it.jsonObject.toCard() }
        val cover = optionalObject("cover")?.toCover()
        val explicitCoverId = nullableNonBlankString("cover_card_id") ?: cover?.primaryCardId
        val firstAvailableId = cardList.firstOrNull { it.available && it.mediaUrl != null }?.id
        val coverPreviewUrl = nullableMediaUrl("cover_preview_url")
            ?: nullableMediaUrl("cover_media_url")?.toStoryPreviewUrl()
        // Without an explicit cover id, the card named by the preview URL becomes the cover.
        val previewOwnerId = if (coverPreviewUrl != null && explicitCoverId == null) {
            coverPreviewUrl.cardIdFromMediaUrl()
                ?.let { ownerId ->
                    cardList.firstOrNull { it.id == ownerId && it.available && it.mediaUrl != null }?.id
                }
        } else {
            null
        }
        // An explicit id wins even when no card in the list has that id.
        val primaryCardId = explicitCoverId ?: previewOwnerId ?: firstAvailableId
        // For example, with no explicit id and a preview URL ending "/media/c2/preview", c2's own
        // mediaUrl is used if c2 is available. With an explicit id but no preview URL, that card's
        // URL is used regardless of availability. With both, the preview URL is used as given.
        val coverUrl = when {
            explicitCoverId == null -> previewOwnerId?.let { ownerId ->
                cardList.firstOrNull { it.id == ownerId && it.available && it.mediaUrl != null }?.mediaUrl
            } ?: cardList.firstOrNull { it.available && it.mediaUrl != null }?.mediaUrl
            coverPreviewUrl == null -> cardList.firstOrNull { it.id == explicitCoverId }?.mediaUrl
                ?: cardList.firstOrNull { it.available && it.mediaUrl != null }?.mediaUrl
            else -> coverPreviewUrl
        }
        return StoryDetail(
            id = StoryId(requiredString("story_id")),
            title = requiredString("title"),
            available = requiredBoolean("available"),
            cardCount = requiredInt("card_count"),
            unavailableReasons = optionalArray("unavailable_reasons").map { it.jsonObject.toIssue() },
            cards = cardList,
            coverCardId = primaryCardId,
            coverMediaUrl = coverUrl,
            cover = cover,
        )
    }

    // Candidate ids keep only non-blank primitive values, and duplicates are removed with first
    // occurrence order kept. Nulls, objects and arrays are dropped.
    private fun JsonObject.toCover() = StoryCover(
        primaryCardId = nullableNonBlankString("primary_card_id"),
        portraitCardId = nullableNonBlankString("portrait_card_id"),
        landscapeCardId = nullableNonBlankString("landscape_card_id"),
        candidateCardIds = optionalArray("candidate_card_ids")
            .mapNotNull { element ->
                (element as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            }
            .distinct(),
        selectorVersion = nullableNonBlankString("selector_version"),
        sourceFingerprint = nullableNonBlankString("source_fingerprint"),
    )

    // "media" is required. Metadata is kept as raw JSON text, becoming "{}" when absent. The card
    // URL prefers "preview_url", then "media_url" rewritten to preview form, and each must stay
    // under the base URL.
    private fun JsonObject.toCard(): StoryCard {
        val media = requiredObject("media")
        return StoryCard(
            id = requiredString("card_id"),
            available = requiredBoolean("available"),
            metadataJson = (this["metadata"] ?: JsonObject(emptyMap())).toString(),
            fileName = media.nullableString("file_name"),
            relativePath = media.nullableString("relative_path"),
            mediaType = media.nullableString("media_type"),
            mediaUrl = media.nullableMediaUrl("preview_url")
                ?: media.nullableMediaUrl("media_url")?.toStoryPreviewUrl(),
            unavailableReasons = optionalArray("unavailable_reasons").map { it.jsonObject.toIssue() },
        )
    }

    // Only "title" is optional. A missing code, message or retryable flag fails the enclosing
    // decode.
    private fun JsonObject.toIssue() = StoryCatalogIssue(
        code = requiredString("code"),
        title = nullableString("title"),
        message = requiredString("message"),
        retryable = requiredBoolean("retryable"),
    )

    // Only URLs that stay under the API base URL are accepted.
    private fun JsonObject.nullableMediaUrl(name: String): String? = nullableString(name)?.let { value ->
        apiBaseUrl.resolve(value)?.toString()?.takeIf { it.startsWith(apiBaseUrl.toString()) }
    }

    // Applies the same status mapping as HttpOutcome.toFailure, for direct catalog reads, so the
    // two must be changed together.
    private fun HttpStoryOutcome.toFailure(): CreationFailure {
        val error = runCatching {
            json.parseToJsonElement(body).jsonObject["error"]?.jsonObject
        }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        val requestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code, requestId)
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code, requestId, userAction)
        }
    }

    private fun HttpStoryOutcome.requestIdFromBody(): String? = runCatching {
        json.parseToJsonElement(body).jsonObject.nullableString("request_id")
    }.getOrNull() ?: requestId

    // A blank value counts as missing. A numeric primitive is returned as its text.
    private fun JsonObject.requiredString(name: String): String = nullableString(name)
        ?.takeIf { it.isNotBlank() }
        ?: throw IllegalArgumentException("Missing $name")

    // A missing key and JSON null both give null. An object or array value makes jsonPrimitive
    // throw IllegalArgumentException, which fails the decode.
    private fun JsonObject.nullableString(name: String): String? =
        when (val value = this[name]) {
            null, is JsonNull -> null
            else -> value.jsonPrimitive.contentOrNull
        }

    // Only content that parses strictly as "true" or "false" is accepted.
    private fun JsonObject.requiredBoolean(name: String): Boolean =
        this[name]?.jsonPrimitive?.booleanOrNull
            ?: throw IllegalArgumentException("Missing $name")

    // Negative numbers, fractions and values outside the Int range all count as missing. For
    // example, -1 throws.
    private fun JsonObject.requiredInt(name: String): Int =
        this[name]?.jsonPrimitive
            ?.intOrNull
            ?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.requiredArray(name: String): JsonArray = this[name] as? JsonArray
        ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.optionalArray(name: String): JsonArray = this[name] as? JsonArray
        ?: JsonArray(emptyList())

    private fun JsonObject.optionalObject(name: String): JsonObject? = this[name] as? JsonObject

    private fun JsonObject.requiredObject(name: String): JsonObject = this[name] as? JsonObject
        ?: throw IllegalArgumentException("Missing $name")

    private fun JsonObject.nullableNonBlankString(name: String): String? =
        nullableString(name)?.takeIf { it.isNotBlank() }

    private fun String.cardIdFromMediaUrl(): String? = substringBefore('?')
        .removeSuffix("/preview")
        .substringAfterLast('/')
        .takeIf { it.isNotBlank() }

    // Turns ".../stories/{story}/media/{card}" into its "/preview" variant.
    private fun String.toStoryPreviewUrl(): String {
        // Text that does not parse as an HTTP URL is returned unchanged.
        val url = toHttpUrlOrNull() ?: return this
        val segments = url.pathSegments
        val mediaIndex = segments.indexOfLast { it == "media" }
        // For segments [api, stories, s1, media, c2], media sits at index 3, "stories" is at index
        // 1 and c2 is last, so "preview" is appended. A URL that already ends in "/preview" fails
        // the last check and is returned unchanged.
        if (
            mediaIndex < 2 ||
            segments.getOrNull(mediaIndex - 2) != "stories" ||
            mediaIndex != segments.lastIndex - 1
        ) {
            return this
        }
        return url.newBuilder().addPathSegment("preview").build().toString()
    }

    // body is an empty string when the response carried none. requestId comes from the
    // X-Request-ID header.
    private data class HttpStoryOutcome(
        val status: Int,
        val body: String,
        val requestId: String?,
    )

    private companion object {
        /**
         * Upper bound for story ids, applied before reads and favorite writes.
         */
        const val MAX_ID_LENGTH = 128
        /**
         * Upper bound for a favorites page cursor.
         */
        const val MAX_CURSOR_LENGTH = 512
        /**
         * Read timeout in seconds for the catalog-read client only.
         */
        const val STORY_READ_TIMEOUT_SECONDS = 30L
    }
}
