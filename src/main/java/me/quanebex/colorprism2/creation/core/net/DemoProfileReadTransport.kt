/*
 * Serves reads from one demo profile JSON object that is fetched once and then kept in memory. get
 * first checks the relative path against the base URL. loadProfile then returns the cached object
 * or fetches it under a mutex, and project picks either a top-level section or one project's
 * workspace snapshot out of it. Failed fetch responses pass through unchanged, transport or parse
 * failures become 503, and unmatched paths become 404.
 */
package me.quanebex.colorprism2.creation.core.net

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Serves reads from a demo profile that is fetched once from the demo API and then cached.
 * Relative paths remain the only caller vocabulary, but their resolved URL
 * is required to stay below the configured API origin and path prefix.
 */
public class DemoProfileReadTransport(
    baseUrl: String,
    private val client: OkHttpClient,
    private val profile: String = DEFAULT_PROFILE,
    allowLoopbackHttp: Boolean = false,
) : AuthenticatedReadTransport {
    /**
     * Requires HTTPS unless the flag is set, rejects credentials, a query or a fragment, and adds
     * a trailing slash so relative paths resolve beneath it.
     */
    private val apiBaseUrl = baseUrl.validatedDemoBaseUrl(allowLoopbackHttp)
    private val profileMutex = Mutex()
    /**
     * Set only after a fetch that succeeds and parses as a JSON object, so a failed fetch leaves
     * it null and the next get retries.
     */
    private var cachedProfile: JsonObject? = null

    override suspend fun get(relativePath: String): HttpOutcome {
        // Runs before any network use, so a rejected path throws IllegalArgumentException instead
        // of returning an outcome.
        val path = validatePath(relativePath)
        val response = loadProfile()
        if (response.status !in 200..299) {
            return response
        }
        val root = JSON.parseToJsonElement(response.body).jsonObject
        return project(root, path)
    }

    private suspend fun loadProfile(): HttpOutcome {
        // This check skips the lock once a profile is cached. The repeated check inside the lock
        // lets callers that queued behind the first fetch reuse its result.
        cachedProfile?.let { cached ->
            return HttpOutcome(200, cached.toString(), cached.cachedRequestId())
        }
        return profileMutex.withLock {
            cachedProfile?.let { cached ->
                return@withLock HttpOutcome(200, cached.toString(), cached.cachedRequestId())
            }
            val url = apiBaseUrl.newBuilder()
                .addPathSegment("demo")
                .addPathSegment("profile")
                .addQueryParameter("profile", profile)
                .build()
            try {
                // The blocking execute call runs on the IO dispatcher while the mutex is held, so
                // concurrent first callers wait for this single fetch.
                withContext(Dispatchers.IO) {
                    client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            // A non-success response is not cached. Its X-Request-ID header is
                            // used, or a fixed id when the header is absent.
                            HttpOutcome(
                                status = response.code,
                                body = body,
                                requestId = response.header("X-Request-ID") ?: "demo-profile-fetch",
                            )
                        } else {
                            val root = JSON.parseToJsonElement(body).jsonObject
                            cachedProfile = root
                            HttpOutcome(response.code, body, response.header("X-Request-ID") ?: root.cachedRequestId())
                        }
                    }
                }
            } catch (error: IOException) {
                failure(error)
            } catch (error: IllegalArgumentException) {
                // Also covers malformed JSON or a non-object body, because kotlinx parse errors
                // and jsonObject failures are IllegalArgumentExceptions.
                failure(error)
            }
        }
    }

    private fun project(root: JsonObject, path: List<String>): HttpOutcome {
        // For example, [projects, p1, workspace] returns the snapshot of the first workspaces
        // entry whose project_id is "p1", and [ideas] returns the ideas section.
        val value =
            when {
                path.size == 1 && path.single() in TOP_LEVEL_SECTIONS -> root[path.single()]
                path.size == 3 && path[0] == "projects" && path[2] == "workspace" ->
                    root["workspaces"]
                        ?.jsonArray
                        ?.firstOrNull { element ->
                            element.jsonObject["project_id"].stringValue() == path[1]
                        }
                        ?.jsonObject
                        ?.get("snapshot")
                else -> null
            }
        // A missing section, no matching workspace and a missing snapshot all end here as 404.
        return if (value == null) {
            HttpOutcome(
                status = 404,
                body = DEMO_NOT_FOUND_BODY,
                requestId = "demo-profile-not-found",
            )
        } else {
            HttpOutcome(200, value.toString(), root.cachedRequestId())
        }
    }

    private fun validatePath(relativePath: String): List<String> {
        require(relativePath.isNotBlank() && '\\' !in relativePath && '#' !in relativePath) {
            "A relative API path without a fragment is required"
        }
        val pathOnly = relativePath.substringBefore('?')
        // Dot segments are rejected before resolving, because resolve would collapse them and
        // could hide an escape such as a/../../x.
        require(pathOnly.split('/').none { it == "." || it == ".." }) {
            "Relative API paths cannot traverse directories"
        }

        val resolved = requireNotNull(apiBaseUrl.resolve(relativePath)) { "Invalid relative API path" }
        require(resolved.scheme == apiBaseUrl.scheme &&
            resolved.host == apiBaseUrl.host &&
            resolved.port == apiBaseUrl.port &&
            resolved.encodedPath.startsWith(apiBaseUrl.encodedPath)) {
            "Request path must stay under the configured demo API base URL"
        }
        require("owner_id" !in resolved.queryParameterNames) {
            "Business requests must not designate owner_id"
        }
        // For "projects/p1//workspace?x=1" this returns [projects, p1, workspace]. Empty segments
        // are dropped, and the query plays no part in projection.
        return pathOnly.split('/').filter { it.isNotEmpty() }
    }

    private fun JsonObject.cachedRequestId(): String? = this["request_id"].stringValue()

    private fun failure(error: Throwable): HttpOutcome {
        val body = buildJsonObject {
            put("error", buildJsonObject { put("code", "demo_profile_unavailable") })
        }.toString()
        return HttpOutcome(503, body, null)
    }

    /**
     * Returns null for a missing key or a JSON null. jsonPrimitive throws if the element is an
     * object or an array.
     */
    private fun JsonElement?.stringValue(): String? = this?.jsonPrimitive?.contentOrNull

    private companion object {
        public const val DEFAULT_PROFILE: String = "baseline"
        public const val DEMO_NOT_FOUND_BODY: String = "{\"error\":{\"code\":\"demo_profile_not_found\"}}"

        val TOP_LEVEL_SECTIONS =
            setOf("ideas", "favorites", "projects", "notifications", "capabilities")
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
