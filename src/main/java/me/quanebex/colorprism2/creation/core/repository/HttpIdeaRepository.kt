/*
 * Implements the idea repository over HTTP. Reads are GETs through the authenticated read
 * transport, and favorite writes go through the optional command transport with a fresh
 * idempotency key. Each public method validates its arguments first and returns a Failure without
 * a network call when they are out of range. read and write share one shape: an IOException
 * becomes Offline, a 2xx body is parsed as a JSON object and passed to a decode lambda, and any
 * other status is mapped by toFailure. Decoding relies on the field helpers throwing
 * IllegalArgumentException, which decodeOutcome turns into an Unknown failure.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.FavoriteIdeaPage
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMaterialEvidence
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.IdeaSourceType
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome

import okhttp3.HttpUrl

/**
 * The command transport defaults to null, and then every write whose id passes validation fails as
 * Offline. The key factory is called once per write, and by default it returns a random UUID
 * string.
 */
class HttpIdeaRepository(
    private val transport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport? = null,
    private val idempotencyKeyFactory: () -> String = { UUID.randomUUID().toString() },
) : IdeaRepository {
    override suspend fun listIdeas(cursor: String?, limit: Int): CreationResult<IdeaPage> {
        // A bad cursor or limit returns before any request is made.
        invalidPageRequest(cursor = cursor, limit = limit)?.let { return CreationResult.Failure(it) }
        return read(path = listPath(segment = "ideas", cursor = cursor, limit = limit)) { root ->
            IdeaPage(
                items = root.requiredArray("items").map { it.jsonObject.toIdea() },
                nextCursor = root.nullableString("next_cursor"),
            )
        }
    }

    override suspend fun getIdea(ideaId: IdeaId): CreationResult<Idea> {
        invalidId(ideaId)?.let { return CreationResult.Failure(it) }
        // The id becomes a single percent-encoded path segment, so an id such as "a/b" yields
        // ideas/a%2Fb rather than two segments.
        return read(path = path("ideas", ideaId.value)) { root -> root.requiredObject("idea").toIdea() }
    }

    override suspend fun listFavorites(cursor: String?, limit: Int): CreationResult<FavoriteIdeaPage> {
        invalidPageRequest(cursor = cursor, limit = limit)?.let { return CreationResult.Failure(it) }
        return read(path = listPath(segment = "favorites", cursor = cursor, limit = limit)) { root ->
            FavoriteIdeaPage(
                items = root.requiredArray("items").map { it.jsonObject.toFavorite() },
                nextCursor = root.nullableString("next_cursor"),
            )
        }
    }

    override suspend fun addFavorite(ideaId: IdeaId): CreationResult<FavoriteIdea> {
        invalidId(ideaId)?.let { return CreationResult.Failure(it) }
        // The response must hold a favorite object that wraps the full idea.
        return write(method = "PUT", ideaId = ideaId) { root -> root.requiredObject(name = "favorite").toFavorite() }
    }

    override suspend fun removeFavorite(ideaId: IdeaId): CreationResult<Unit> {
        invalidId(ideaId)?.let { return CreationResult.Failure(it) }
        // Success needs the body to report status "deleted". Any other value throws from require,
        // and decodeOutcome reports that as Unknown even though the HTTP status was 2xx.
        return write(method = "DELETE", ideaId = ideaId) { root ->
            require(root.requiredString(name = "status") == "deleted") { "Favorite was not deleted" }
        }
    }

    private suspend fun <T> read(
        path: String,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        // Only IOException is treated as offline; any other exception from the transport reaches
        // the caller.
        val outcome = try {
            transport.get(relativePath = path)
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        // Only 2xx bodies are decoded; every other status, 3xx included, goes through toFailure.
        return if (outcome.status in 200..299) outcome.decodeOutcome(decode) else CreationResult.Failure(outcome.toFailure())
    }

    private suspend fun <T> write(
        method: String,
        ideaId: IdeaId,
        decode: (JsonObject) -> T,
    ): CreationResult<T> {
        // With no command transport nothing can be sent, so the result is Offline rather than a
        // rejected request.
        val executor = commandTransport ?: return CreationResult.Failure(CreationFailure.Offline)
        // A default UUID string is 36 characters, which is inside the accepted key range.
        val key = idempotencyKeyFactory()
        // The idempotency key must be 16..128 printable ASCII characters.
        if (key.length !in 16..MAX_ID_LENGTH ||
            key.any { it.code !in 0x20..0x7e }
        ) {
            // A bad key from the factory is reported as invalid_request with a retry action, and
            // nothing is sent.
            return CreationResult.Failure(invalidRequest(userAction = "retry"))
        }
        val outcome = try {
            // The command id uses its own random UUID, separate from the idempotency key. The body
            // is always an empty JSON object because the idea id travels in the path.
            executor.execute(
                FrozenHttpCommand(
                    id = CreationCommandId("favorite-${UUID.randomUUID()}"),
                    method = method,
                    relativePath = path("favorites", ideaId.value),
                    jsonBody = "{}",
                    idempotencyKey = key,
                ),
            )
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        return if (outcome.status in 200..299) outcome.decodeOutcome(decode) else CreationResult.Failure(outcome.toFailure())
    }

    private fun <T> HttpOutcome.decodeOutcome(decode: (JsonObject) -> T): CreationResult<T> =
        try {
            // parseToJsonElement throws SerializationException, a subclass of
            // IllegalArgumentException, on malformed JSON. jsonObject throws the same type for a
            // non-object root, so every shape error lands in the catch below.
            CreationResult.Success(decode(JSON.parseToJsonElement(body).jsonObject))
        } catch (_: IllegalArgumentException) {
            // The request id comes from the HttpOutcome, because no error body is parsed on this
            // path.
            CreationResult.Failure(CreationFailure.Unknown(requestId))
        }

    private fun JsonObject.toIdea(): Idea {
        // An unrecognized source type is kept as UNKNOWN rather than rejected, and rawSourceType
        // keeps the exact string.
        val sourceType = when (requiredString(name = "source_type")) {
            "curated" -> IdeaSourceType.CURATED
            "personalized" -> IdeaSourceType.PERSONALIZED
            else -> IdeaSourceType.UNKNOWN
        }
        return Idea(
            id = IdeaId(requiredString(name = "id")),
            sourceType = sourceType,
            rawSourceType = requiredString(name = "source_type"),
            title = requiredString(name = "title"),
            summary = requiredString(name = "summary"),
            rationale = nullableString(name = "rationale").orEmpty(),
            sourceEvidenceIds = optionalArray(name = "source_evidence_ids").map { it.jsonPrimitive.content },
            materialEvidence = optionalArray(name = "material_evidence").map { it.jsonObject.toMaterialEvidence() },
            mediaReferences = toIdeaMediaReferences(),
            creationSessionId = nullableString(name = "creation_session_id"),
            understandingRunId = nullableString(name = "understanding_run_id"),
            questionSet = optionalArray(name = "question_set").map { it.jsonObject.toQuestion() },
            modelId = nullableString(name = "model_id"),
            promptVersion = nullableString(name = "prompt_version"),
            schemaVersion = nullableString(name = "schema_version"),
            expiresAt = nullableString(name = "expires_at"),
            rawPayload = if (sourceType == IdeaSourceType.UNKNOWN) toString() else null,
        )
    }

    private fun JsonObject.toMaterialEvidence(): IdeaMaterialEvidence =
        IdeaMaterialEvidence(
            evidenceId = requiredString(name = "evidence_id"),
            summary = requiredString(name = "summary"),
        )

    private fun JsonObject.toQuestion(): IdeaQuestion =
        IdeaQuestion(
            id = requiredString(name = "id"),
            prompt = requiredString(name = "prompt"),
            options = optionalArray(name = "options").map { it.jsonPrimitive.content },
            allowCustom = requiredBoolean(name = "allow_custom"),
            skippable = requiredBoolean(name = "skippable"),
        )

    private fun JsonObject.toFavorite(): FavoriteIdea =
        FavoriteIdea(
            idea = requiredObject(name = "idea").toIdea(),
            favoritedAt = requiredString(name = "favorited_at"),
        )

    // Uses a throwaway base URL so HttpUrl percent-encodes the path and query.
    private fun listPath(
        segment: String,
        cursor: String?,
        limit: Int,
    ): String {
        // Example: segment favorites, limit 20 and cursor "a b" give
        // favorites?limit=20&cursor=a%20b.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .addPathSegment(segment)
            .addQueryParameter("limit", limit.toString())
            .apply { cursor?.let { addQueryParameter("cursor", it) } }
            .build()
        // encodedQuery is never null here because limit is always added. The leading slash is
        // dropped to give a relative path.
        return "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}"
    }

    // Example: path("ideas", "x y") gives ideas/x%20y.
    private fun path(vararg segments: String): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .apply { segments.forEach(::addPathSegment) }
            .build()
            .encodedPath
            .removePrefix("/")

    // A null cursor means the first page. An empty or over-512-character cursor, or a limit
    // outside 1..100 such as 0 or 101, is rejected with a refresh action.
    private fun invalidPageRequest(cursor: String?, limit: Int): CreationFailure? = if ((cursor != null && (cursor.isEmpty() || cursor.length > MAX_CURSOR_LENGTH)) || limit !in 1..100) {
        invalidRequest(userAction = "refresh")
    } else null
    // Ids must be 1..128 characters, the same ceiling used for idempotency keys.
    private fun invalidId(ideaId: IdeaId): CreationFailure? = if (ideaId.value.isEmpty() || ideaId.value.length > MAX_ID_LENGTH) invalidRequest(userAction = "refresh") else null
    private fun invalidRequest(userAction: String?): CreationFailure = CreationFailure.Rejected("invalid_request", requestId = null, userAction = userAction)

    private fun HttpOutcome.toFailure(): CreationFailure {
        // A non-JSON body or a missing error object leaves error null, so the code falls back to
        // http_<status>, for example http_404.
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString(name = "code") ?: "http_$status"
        // A request id in the error body takes precedence over the one from the transport.
        val errorRequestId = error?.nullableString(name = "request_id") ?: requestId
        val userAction = error?.nullableString(name = "user_action")
        // Order matters: a 401 is checked for identity_revoked first, and 409 is checked before
        // the retryable group. Example: 503 becomes Offline, and 404 with code not_found becomes
        // Rejected(not_found).
        return when {
            status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
            status == 401 -> CreationFailure.AuthenticationRequired
            status == 409 -> CreationFailure.Conflict(code = code, requestId = errorRequestId)
            status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
            else -> CreationFailure.Rejected(code = code, requestId = errorRequestId, userAction = userAction)
        }
    }

    // An empty string counts as missing.
    private fun JsonObject.requiredString(name: String): String = nullableString(name)?.takeIf(String::isNotEmpty) ?: throw IllegalArgumentException("Missing $name")
    // An absent key and JSON null both yield null; a nested object or array throws from
    // jsonPrimitive.
    private fun JsonObject.nullableString(name: String): String? = when (val value = this[name]) { null, is JsonNull -> null; else -> value.jsonPrimitive.contentOrNull }
    private fun JsonObject.requiredBoolean(name: String): Boolean = this[name]?.jsonPrimitive?.booleanOrNull ?: throw IllegalArgumentException("Missing $name")
    // A value of the wrong type counts as missing.
    private fun JsonObject.requiredArray(name: String): JsonArray = this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")
    private fun JsonObject.optionalArray(name: String): JsonArray = this[name] as? JsonArray ?: JsonArray(emptyList())
    private fun JsonObject.requiredObject(name: String): JsonObject = this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private companion object {
        const val MAX_ID_LENGTH = 128
        const val MAX_CURSOR_LENGTH = 512
        // One parser is shared by successful bodies and error bodies.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
