/*
 * Serves a read-only demo backend from one JSON profile document. The document is fetched once,
 * checked and cached, and each read path is answered from a slice of it. `get` loads the profile
 * through the mutex-guarded `profile()` and then maps the path to a section in `project`. Missing
 * sections become 404 error bodies, and malformed profiles become 502. Every write or upload
 * returns a fixed 403, so no request ever leaves for those operations. The cached document is
 * shared state, written only after it passes validation and read only under the mutex.
 */
package me.quanebex.colorprism2.creation.core.net

import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

class DemoProfileTransport(
    baseUrl: String,
    private val client: OkHttpClient,
    private val profile: String = "baseline",
    allowLoopbackHttp: Boolean = false,
) : AuthenticatedReadTransport, FrozenCommandTransport, AuthenticatedBinaryTransport {
    private val apiBaseUrl = baseUrl.validatedApiBaseUrl("Demo API", allowLoopbackHttp)
    private val profileMutex = Mutex()
    private var cachedProfile: JsonObject? = null

    /**
     * Both cached and fresh profiles come back as serialized text, so the body is parsed again
     * here. A non-2xx outcome from the fetch, such as 503 offline or 502 invalid, is passed on
     * unchanged. Any exception thrown while projecting, for example a section that is present but
     * of the wrong JSON type, becomes a 502.
     */
    override suspend fun get(relativePath: String): HttpOutcome {
        val outcome = profile()
        if (outcome.status !in 200..299) return outcome
        val document =
            runCatching { JSON.parseToJsonElement(outcome.body).jsonObject }.getOrNull()
                ?: return invalidProfileOutcome(outcome.requestId)
        return runCatching { project(document, relativePath) }
            .getOrElse { invalidProfileOutcome(document.nullableString("request_id") ?: outcome.requestId) }
    }

    /**
     * Commands are never sent; demo mode only answers reads.
     */
    override suspend fun execute(command: FrozenHttpCommand): HttpOutcome = readOnlyOutcome()

    override suspend fun putBinary(
        relativePath: String,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream?,
    ): HttpOutcome = readOnlyOutcome()

    // Fetches the demo profile once, validates it and keeps it cached for later reads.
    private suspend fun profile(): HttpOutcome = profileMutex.withLock {
        // A cache hit always reports status 200, whatever status the original fetch returned.
        cachedProfile?.let {
            return@withLock HttpOutcome(200, it.toString(), it.nullableString("request_id"))
        }
        // `resolve` can return null, and that case throws here rather than being turned into an
        // outcome.
        val url = apiBaseUrl.resolve("demo/profile?profile=${encodeForQuery(profile)}")
            ?: throw IllegalArgumentException("Invalid demo profile path")
        val outcome = try {
            withContext(Dispatchers.IO) {
                client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    HttpOutcome(response.code, response.body?.string().orEmpty(), response.header("X-Request-Id"))
                }
            }
        } catch (e: IOException) {
            return@withLock offlineOutcome()
        }
        if (outcome.status !in 200..299) return@withLock outcome
        val document =
            runCatching { JSON.parseToJsonElement(outcome.body).jsonObject }.getOrNull()
                ?: return@withLock invalidProfileOutcome(outcome.requestId)
        // The request id inside the document takes precedence over the response header.
        val responseRequestId = document.nullableString("request_id") ?: outcome.requestId
        // `require` throws IllegalArgumentException and the required-field helpers throw
        // IllegalStateException. `runCatching` turns either one into a plain false.
        val valid = runCatching { validateProfile(document, profile) }.isSuccess
        if (!valid) return@withLock invalidProfileOutcome(responseRequestId)
        cachedProfile = document
        HttpOutcome(outcome.status, document.toString(), responseRequestId)
    }

    private fun project(document: JsonObject, relativePath: String): HttpOutcome {
        // The query is dropped and empty segments are removed. For example,
        // "/projects/p1/workspace?x=1" becomes [projects, p1, workspace] and matches the workspace
        // branch.
        val segments = relativePath.substringBefore('?').trim('/').split('/').filter { it.isNotEmpty() }
        val requestId = document.nullableString("request_id")
        val body = when {
            segments == listOf("ideas") -> document.requiredObject("ideas")
            segments.size == 2 && segments[0] == "ideas" -> ideaDetail(document, segments[1])
            segments == listOf("favorites") -> document.requiredObject("favorites")
            segments == listOf("projects") -> document.requiredObject("projects")
            segments.size == 3 && segments[0] == "projects" && segments[2] == "workspace" ->
                workspace(document, segments[1])
            segments == listOf("notifications") -> document.requiredObject("notifications")
            segments == listOf("capabilities") -> document.requiredObject("capabilities")
            else -> notFoundBody("Demo read path 不存在", requestId)
        }
        return HttpOutcome(
            status = if (body["error"] == null) 200 else 404,
            body = body.toString(),
            requestId = body.nullableString("request_id")
                ?: (body["error"] as? JsonObject)?.nullableString("request_id") ?: requestId,
        )
    }

    private fun ideaDetail(document: JsonObject, ideaId: String): JsonObject {
        val ideas = document.requiredObject("ideas")
        val idea = ideas.requiredArray("items")
            .firstOrNull { it.jsonObject.nullableString("") == ideaId }
            ?.jsonObject
        return if (idea != null) buildJsonObject {
            put("request_id", document.nullableString("request_id"))
            put("idea", idea)
        } else notFoundBody("", document.nullableString("request_id"))
    }

    private fun workspace(document: JsonObject, projectId: String): JsonObject {
        val workspace = document.requiredArray("workspaces")
            .firstOrNull { it.jsonObject.nullableString("project_id") == projectId }
            ?.jsonObject
        // A missing workspace always uses the fixed not-found id rather than the document's
        // request id.
        return workspace?.requiredObject("snapshot") ?: notFoundBody("Demo project 不存在", "demo-profile-not-found")
    }

    private fun readOnlyOutcome(): HttpOutcome = HttpOutcome(
        status = 403,
        body = """{"error":{"code":"demo_read_only","message":"Demo profile 只支持读取","request_id":"demo-read-only","retryable":false,"user_action":"use_real_backend","details":{}}}""",
        requestId = "demo-read-only",
    )

    /**
     * A null or blank id falls back to the fixed invalid-profile id, and the body and the result
     * field use the same value.
     */
    private fun invalidProfileOutcome(requestId: String?): HttpOutcome = HttpOutcome(
        status = 502,
        body = invalidProfileBody(requestId?.takeUnless(String::isBlank) ?: INVALID_PROFILE_REQUEST_ID),
        requestId = requestId?.takeUnless(String::isBlank) ?: INVALID_PROFILE_REQUEST_ID,
    )

    private fun offlineOutcome(): HttpOutcome = HttpOutcome(
        status = 503,
        body = offlineBody(OFFLINE_REQUEST_ID),
        requestId = OFFLINE_REQUEST_ID,
    )

    /**
     * `URLEncoder` uses form encoding, which turns spaces into '+'. For example, "my profile"
     * becomes "my+profile" and then "my%20profile". A literal '+' is already encoded as %2B, so it
     * is not affected.
     */
    private fun encodeForQuery(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private companion object {
        fun offlineBody(requestId: String): String =
            errorBody("offline", "", requestId, retryable = true, userAction = "retry_later")

        fun invalidProfileBody(requestId: String): String =
            errorBody("invalid_demo_profile", "", requestId, retryable = false, userAction = "contact_support")

        // Builds the same error envelope as the read-only body: code, message, request_id,
        // retryable, user_action and an empty details object.
        fun errorBody(
            code: String,
            message: String,
            requestId: String,
            retryable: Boolean,
            userAction: String,
        ): String = buildJsonObject {
            put("error", buildJsonObject {
                put("code", code)
                put("message", message)
                put("request_id", requestId)
                put("retryable", retryable)
                put("user_action", userAction)
                put("details", buildJsonObject { })
            })
        }.toString()

        const val OFFLINE_REQUEST_ID = "demo-profile-offline"
        const val INVALID_PROFILE_REQUEST_ID = "demo-profile-invalid"
        val JSON = Json { ignoreUnknownKeys = true }

        // Unlike `errorBody`, this returns a JsonObject, so `project` can check it for the "error"
        // key before serializing.
        fun notFoundBody(message: String, requestId: String?): JsonObject = buildJsonObject {
            put("error", buildJsonObject {
                put("code", "not_found")
                put("message", message)
                put("request_id", requestId ?: "demo-profile-not-found")
                put("retryable", false)
                put("user_action", "refresh")
                put("details", buildJsonObject { })
            })
        }

        // A key that is absent and a key holding another JSON type both raise the same "Missing"
        // error.
        private fun JsonObject.requiredObject(name: String): JsonObject =
            this[name] as? JsonObject ?: throw IllegalStateException("Missing $name in demo profile")

        private fun JsonObject.requiredArray(name: String): JsonArray =
            this[name] as? JsonArray ?: throw IllegalStateException("Missing $name in demo profile")

        // A string that is present but blank counts as missing.
        private fun JsonObject.requiredString(name: String): String =
            nullableString(name)?.takeUnless(String::isBlank)
                ?: throw IllegalStateException("Missing $name in demo profile")

        // Checks only what `project` and `workspace` read later. The requested profile name must
        // match, the request id must be non-blank, each list section needs an "items" array, and
        // each workspace needs a project_id and a snapshot object. Fields inside items are not
        // checked.
        private fun validateProfile(document: JsonObject, expectedProfile: String) {
            require(document.requiredString("profile") == expectedProfile) {
                "Demo profile response does not match requested profile"
            }
            document.requiredString("request_id")
            listOf("ideas", "favorites", "projects", "notifications").forEach { name ->
                document.requiredObject(name).requiredArray("items")
            }
            document.requiredObject("capabilities")
            document.requiredArray("workspaces").forEach { element ->
                val workspace = element as? JsonObject
                    ?: throw IllegalStateException("Invalid workspace in demo profile")
                workspace.requiredString("project_id")
                workspace.requiredObject("snapshot")
            }
        }

        // JSON null and an absent key both give null. Non-string primitives give their text, for
        // example 42 gives "42". An object or array value makes `jsonPrimitive` throw, which the
        // surrounding `runCatching` blocks turn into the 502 outcome.
        private fun JsonObject.nullableString(name: String): String? =
            this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull
    }
}
