/*
 * Implements TemplateRepository over HTTP, sending reads through the authenticated read transport
 * and writes as POST commands through the frozen command transport. Each public method checks its
 * input where it does, sends, turns an IOException into Offline, and passes a non-2xx status to
 * toFailure. It decodes a 2xx body with decode, where any missing, empty or mistyped required
 * field becomes Unknown carrying the outcome's request id. Paths are built with OkHttp's HttpUrl
 * so ids and cursors are percent-encoded, then returned without the leading slash.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.IOException
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreatedTemplate
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.StoryTemplatePage
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.api.TemplateRepository
import me.quanebex.colorprism2.creation.core.net.AuthenticatedReadTransport
import me.quanebex.colorprism2.creation.core.net.FrozenCommandTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.net.HttpOutcome
import okhttp3.HttpUrl

/**
 * Story templates on the creation API: GET templates, GET templates/{id}, POST templates and
 * POST templates/{id}/projects. Both writes use the client operation id as their idempotency key.
 */
class HttpTemplateRepository(
    private val requestTransport: AuthenticatedReadTransport,
    private val commandTransport: FrozenCommandTransport,
) : TemplateRepository {
    override suspend fun list(cursor: String?, limit: Int): CreationResult<StoryTemplatePage> {
        // The && binds first, so this rejects a limit outside 1..100 or a cursor that is present
        // but empty, before any request. For example, limit 0 is rejected, while limit 20 with a
        // null cursor is sent.
        if (limit !in 1..100 || cursor != null && cursor.isEmpty()) return invalidRequest("refresh")
        val outcome = try {
            requestTransport.get(listPath(cursor, limit))
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return outcome.toFailure()
        // One template missing a required field fails the whole page; nextCursor is null when the
        // key is absent or JSON null.
        return decode(outcome) { payload ->
            StoryTemplatePage(
                items = payload.requiredArray("items").map { it.jsonObject.toTemplate() },
                nextCursor = payload.nullableString("next_cursor"),
            )
        }
    }

    override suspend fun get(templateId: String): CreationResult<StoryTemplate> {
        if (templateId.isEmpty()) return invalidRequest("refresh")
        val outcome = try {
            requestTransport.get(path("templates", templateId))
        } catch (_: IOException) {
            return CreationResult.Failure(CreationFailure.Offline)
        }
        if (outcome.status !in 200..299) return outcome.toFailure()
        return decode(outcome) { it.requiredObject("template").toTemplate() }
    }

    override suspend fun create(
        sourceProjectId: ProjectId,
        structure: String,
        rhythm: String,
        mediaRequirements: List<String>,
        clientOperationId: ClientOperationId,
    ): CreationResult<CreatedTemplate> {
        // The client operation id goes both into the body and, through send, into the idempotency
        // key.
        val body = buildJsonObject {
            put("source_project_id", sourceProjectId.value)
            put("structure", structure)
            put("rhythm", rhythm)
            putJsonArray("media_requirements") { mediaRequirements.forEach { add(it) } }
            put("client_operation_id", clientOperationId.value)
        }
        // A null from send means the POST threw an IOException.
        val outcome = send("template-create", path("templates"), body, clientOperationId)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return outcome.toFailure()
        // Both the template id and schema_version must be non-empty strings, or the result is
        // Unknown.
        return decode(outcome) { payload ->
            val template = payload.requiredObject("template")
            CreatedTemplate(
                templateId = TemplateId(template.requiredString("id")),
                schemaVersion = template.requiredString("schema_version"),
            )
        }
    }

    override suspend fun createProject(
        templateId: String,
        creationSessionId: String,
        expectedCreationSessionVersion: Long,
        title: String,
        removedRequirementIndexes: List<Int>,
        clientOperationId: ClientOperationId,
    ): CreationResult<ProjectId> {
        if (templateId.isEmpty() || creationSessionId.isEmpty()) return invalidRequest("refresh")
        val body = buildJsonObject {
            put("creation_session_id", creationSessionId)
            // The expected session version is sent as a JSON number.
            put("expected_creation_session_version", expectedCreationSessionVersion)
            put("title", title)
            putJsonArray("removed_requirement_indexes") { removedRequirementIndexes.forEach { add(it) } }
            put("client_operation_id", clientOperationId.value)
        }
        // The template id is encoded as one segment, so an id such as "a/b" becomes
        // templates/a%2Fb/projects rather than two segments.
        val outcome = send("template-project", path("templates", templateId, "projects"), body, clientOperationId)
            ?: return CreationResult.Failure(CreationFailure.Offline)
        if (outcome.status !in 200..299) return outcome.toFailure()
        return decode(outcome) { ProjectId(it.requiredObject("project").requiredString("id")) }
    }

    // Null when the request could not be sent.
    private suspend fun send(
        kind: String,
        relativePath: String,
        body: JsonObject,
        clientOperationId: ClientOperationId,
    ): HttpOutcome? = try {
        // Each call gets a fresh command id from its kind and a random UUID, while the idempotency
        // key stays the caller's operation id, so repeating a write with the same
        // ClientOperationId reuses the key.
        commandTransport.execute(
            FrozenHttpCommand(
                id = CreationCommandId("$kind-${UUID.randomUUID()}"),
                method = "POST",
                relativePath = relativePath,
                jsonBody = body.toString(),
                idempotencyKey = clientOperationId.value,
                clientOperationId = clientOperationId.value,
            ),
        )
    } catch (_: IOException) {
        null
    }

    /**
     * kotlinx's SerializationException extends IllegalArgumentException, and jsonObject,
     * jsonPrimitive and the required helpers also throw it, so malformed JSON, wrong element types
     * and missing fields all end here as Unknown.
     */
    private fun <T> decode(outcome: HttpOutcome, read: (JsonObject) -> T): CreationResult<T> = try {
        CreationResult.Success(read(JSON.parseToJsonElement(outcome.body).jsonObject))
    } catch (_: IllegalArgumentException) {
        CreationResult.Failure(CreationFailure.Unknown(outcome.requestId))
    }

    /**
     * Each media requirement must be a JSON primitive, or jsonPrimitive throws and decode reports
     * Unknown; created_at is kept as the raw string.
     */
    private fun JsonObject.toTemplate(): StoryTemplate = StoryTemplate(
        id = TemplateId(requiredString("id")),
        structure = requiredString("structure"),
        rhythm = requiredString("rhythm"),
        mediaRequirements = requiredArray("media_requirements").map { it.jsonPrimitive.content },
        schemaVersion = requiredString("schema_version"),
        createdAt = requiredString("created_at"),
    )

    /**
     * The scheme and host only satisfy the builder and are dropped. For example, limit 20 with
     * cursor "abc" gives templates?limit=20&cursor=abc.
     */
    private fun listPath(cursor: String?, limit: Int): String {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("localhost")
            .addPathSegment("templates")
            .addQueryParameter("limit", limit.toString())
            .apply { cursor?.let { addQueryParameter("cursor", it) } }
            .build()
        // The limit parameter is always added, so the encoded query is never null here.
        return "${url.encodedPath.removePrefix("/")}?${requireNotNull(url.encodedQuery)}"
    }

    // Each id is one percent-encoded segment.
    private fun path(vararg segments: String): String = HttpUrl.Builder()
        .scheme("https")
        .host("localhost")
        .apply { segments.forEach(::addPathSegment) }
        .build()
        .encodedPath
        .removePrefix("/")

    /**
     * The error object is optional. Without it, a 404 becomes Rejected with code http_404, the
     * outcome's request id and no user action. The checks run in order, so a 401 with
     * identity_revoked is caught before the general 401; 408, 425, 429 and any 5xx map to Offline,
     * and 409 maps to Conflict.
     */
    private fun HttpOutcome.toFailure(): CreationResult.Failure {
        // A body that does not parse, or is not an object, or whose error field is not an object,
        // gives null, so the status alone decides.
        val error = runCatching { JSON.parseToJsonElement(body).jsonObject["error"]?.jsonObject }.getOrNull()
        val code = error?.nullableString("code") ?: "http_$status"
        // A request_id in the error body takes precedence over the one on the outcome.
        val requestId = error?.nullableString("request_id") ?: requestId
        val userAction = error?.nullableString("user_action")
        return CreationResult.Failure(
            when {
                status == 401 && code == "identity_revoked" -> CreationFailure.IdentityRevoked
                status == 401 -> CreationFailure.AuthenticationRequired
                status == 409 -> CreationFailure.Conflict(code, requestId)
                status == 408 || status == 425 || status == 429 || status >= 500 -> CreationFailure.Offline
                else -> CreationFailure.Rejected(code, requestId, userAction)
            },
        )
    }

    private fun invalidRequest(userAction: String): CreationResult.Failure =
        CreationResult.Failure(CreationFailure.Rejected(code = "invalid_request", requestId = null, userAction = userAction))

    /**
     * An empty string counts as missing, so a present but empty id fails decoding just like an
     * absent one.
     */
    private fun JsonObject.requiredString(name: String): String =
        nullableString(name)?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("Missing $name")

    /**
     * JSON null and an absent key both give null.
     */
    private fun JsonObject.nullableString(name: String): String? =
        this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull

    private fun JsonObject.requiredArray(name: String) = this[name] as? JsonArray ?: throw IllegalArgumentException("Missing $name")
    private fun JsonObject.requiredObject(name: String) = this[name] as? JsonObject ?: throw IllegalArgumentException("Missing $name")

    private companion object {
        // One shared parser, used to turn every response body into a JsonElement.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
