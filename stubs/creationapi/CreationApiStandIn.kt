// Stand-in for the creation API server, which plans stories with an LLM and renders videos and
// can't be had here. It is a plain HTTP server on loopback (the JDK's com.sun.net.httpserver, port
// 0) with its state in memory (StandInStore.kt), answering every endpoint that the app's
// creation/core calls, in the shapes its decoders read: the access-session handshake
// (StandInIdentity.kt), capabilities, projects and workspace snapshots, the outbox commands, the
// planning events over SSE, creation sessions, uploads, previews, candidates, versions (playback,
// cover, edits, cut revisions, critique, recovery), ideas, stories, favourites, notifications,
// model profiles, BGM tracks, tagging, templates (as HttpTemplateRepository calls them) and the
// demo profile. Its answers come from the requests; the media it serves are placeholders it makes
// (StandInMedia.kt) behind signed URLs.
//
// How a test starts it and gets its base URL:
//
//     val server = CreationApiStandIn().start()
//     System.setProperty(CreationApiStandIn.BASE_URL_PROPERTY, server.baseUrl) // the app's setting
//     ... run the app's jobs ...
//     server.close()
//
// server.baseUrl is "http://127.0.0.1:<port>/v1/", the app's creation API base URL. Test hooks:
// expireAccessTokens() (the next call gets a 401 and the app refreshes), revokeIdentity(),
// pollAll() (moves every job one step, as a poll does), deleteProject(id) (the project is gone from
// the server, as when its owner deleted it elsewhere), failNextStoryVideo() (the next video job
// fails, for recovery), setIdeaGeneration(enabled) (the capabilities offer idea generation or not)
// and close() (the server goes offline).
package me.quanebex.colorprism2.stubs.creationapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class CreationApiStandIn : AutoCloseable {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val requestCount = AtomicLong()
    private lateinit var store: StandInStore
    private val idempotency = HashMap<String, Pair<String, Reply>>()

    /** The creation API base URL of the running server, e.g. "http://127.0.0.1:40123/v1/". */
    lateinit var baseUrl: String
        private set

    fun start(): CreationApiStandIn {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        baseUrl = "http://${http.address.address.hostAddress}:${http.address.port}$PREFIX"
        store = StandInStore(baseUrl)
        http.createContext("/") { exchange -> handle(exchange) }
        executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "creation-api-stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.start()
        server = http
        return this
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    fun expireAccessTokens() = synchronized(store) { store.identity.expireAccessTokens() }

    fun revokeIdentity() = synchronized(store) { store.identity.revokeAll() }

    fun pollAll() = synchronized(store) { store.advanceAllJobs() }

    fun deleteProject(projectId: String) = synchronized(store) { store.deleteProject(projectId) }

    fun failNextStoryVideo() = synchronized(store) { store.failNextStoryVideo = true }

    fun setIdeaGeneration(enabled: Boolean) = synchronized(store) { store.ideaGeneration = enabled }

    private fun handle(exchange: HttpExchange) {
        val requestId = "req-${requestCount.incrementAndGet()}"
        exchange.responseHeaders.set("X-Request-ID", requestId)
        try {
            val rawPath = exchange.requestURI.rawPath
            if (!rawPath.startsWith(PREFIX)) throw ApiError(404, "not_found", "Unknown path")
            val segments = rawPath.removePrefix(PREFIX).split('/').filter { it.isNotEmpty() }.map(::decodeSegment)
            val query = parseQuery(exchange.requestURI.rawQuery)
            val method = exchange.requestMethod.uppercase()
            val raw = exchange.requestBody.readBytes()
            val route = ROUTES.firstOrNull { it.method == method && it.matches(segments) }
                ?: throw ApiError(if (ROUTES.any { it.matches(segments) }) 405 else 404, "not_found", "No such endpoint")
            val params = route.params(segments)
            val isJson = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json")
            val body = if (isJson && raw.isNotEmpty()) {
                runCatching { Json.parseToJsonElement(raw.decodeToString()) as JsonObject }
                    .getOrElse { throw ApiError(400, "invalid_json", "The body is not a JSON object") }
            } else JsonObject(emptyMap())
            val ownerId = when (route.auth) {
                Auth.NONE -> null
                Auth.BEARER -> bearerOwner(exchange)
            }
            val call = Call(method, params, query, body, raw, exchange, ownerId, requestId)
            if (route.stream) {
                if (!store.planningStreamExists(call)) throw ApiError(404, "operation_not_found", "No such planning operation")
                store.streamPlanning(call, openEventStream(exchange))
                return
            }
            val key = exchange.requestHeaders.getFirst("Idempotency-Key")
            val reply = if (key != null && method != "GET") {
                val fingerprint = "$method ${exchange.requestURI.rawPath} ${raw.decodeToString()}"
                synchronized(store) {
                    val earlier = idempotency[key]
                    when {
                        earlier == null -> route.run(store, call).also { if (it.status < 500) idempotency[key] = fingerprint to it }
                        earlier.first == fingerprint -> earlier.second
                        else -> throw ApiError(409, "idempotency_key_reused", "This key was used with another request")
                    }
                }
            } else synchronized(store) { route.run(store, call) }
            send(exchange, reply)
        } catch (error: ApiError) {
            send(exchange, Reply(error.status, error.envelope(requestId)))
        } catch (error: IOException) {
            exchange.close()
        } catch (error: Exception) {
            send(exchange, Reply(500, ApiError(500, "internal_error", error.toString()).envelope(requestId)))
        }
    }

    private fun bearerOwner(exchange: HttpExchange): String {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: throw ApiError(401, "authentication_required", "A bearer token is required")
        return synchronized(store) {
            store.identity.ownerOf(token)
                ?: if (store.identity.wasRevoked(token)) throw ApiError(401, "identity_revoked", "The identity was revoked") else null
        } ?: throw ApiError(401, "invalid_token", "The access token is unknown or expired")
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        try {
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val bytes = reply.bytes ?: reply.json?.toString()?.encodeToByteArray() ?: ByteArray(0)
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            val head = exchange.requestMethod.equals("HEAD", ignoreCase = true)
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty() || head) -1 else bytes.size.toLong())
            if (!head) exchange.responseBody.use { it.write(bytes) }
        } catch (_: IOException) {
        } finally {
            exchange.close()
        }
    }

    private fun openEventStream(exchange: HttpExchange): OutputStream {
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        return exchange.responseBody
    }

    companion object {
        /** The system property that the tests and the start command set to this server's baseUrl. */
        const val BASE_URL_PROPERTY = "colorprism.creationApiBaseUrl"
        internal const val PREFIX = "/v1/"

        private fun decodeSegment(raw: String): String =
            java.net.URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8)

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val name = decodeSegment(pair.substringBefore('='))
                name to java.net.URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
            }
    }
}

internal enum class Auth { NONE, BEARER }

internal class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val raw: ByteArray,
    val exchange: HttpExchange,
    val ownerId: String?,
    val requestId: String,
) {
    fun p(name: String): String = params.getValue(name)
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val bearer: String get() = header("Authorization").orEmpty().removePrefix("Bearer ")
}

internal class Reply(
    val status: Int,
    val json: JsonElement? = null,
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

/** An error that the server answers with its error envelope. */
internal class ApiError(
    val status: Int,
    val code: String,
    message: String,
    private val userAction: String? = null,
    private val retryable: Boolean = status >= 500,
) : Exception(message) {
    fun envelope(requestId: String): JsonObject = obj(
        "error" to obj(
            "code" to code,
            "message" to message,
            "request_id" to requestId,
            "retryable" to retryable,
            "user_action" to userAction,
        ),
    )
}

internal class Route(
    val method: String,
    pattern: String,
    val auth: Auth,
    val stream: Boolean = false,
    private val handler: StandInStore.(Call) -> Any,
) {
    private val parts = pattern.split('/')

    fun matches(segments: List<String>): Boolean =
        segments.size == parts.size && parts.indices.all { i -> parts[i].startsWith("{") || parts[i] == segments[i] }

    fun params(segments: List<String>): Map<String, String> =
        parts.indices.filter { parts[it].startsWith("{") }.associate { parts[it].trim('{', '}') to segments[it] }

    fun run(store: StandInStore, call: Call): Reply = when (val result = store.handler(call)) {
        is Reply -> result
        is JsonElement -> Reply(200, result)
        else -> error("A handler returned ${result::class}")
    }
}

/** Builds a JSON value from Kotlin values: maps, lists, strings, numbers, booleans and null. */
internal fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key as String to j(it.value) })
    is Iterable<*> -> JsonArray(value.map(::j))
    else -> error("No JSON form for ${value::class}")
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to j(it.second) })

internal fun JsonObject.optStr(name: String): String? =
    (this[name] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull

internal fun JsonObject.str(name: String): String =
    optStr(name)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "invalid_request", "$name is required", "correct_input")

internal fun JsonObject.optLong(name: String): Long? = (this[name] as? JsonPrimitive)?.longOrNull

internal fun JsonObject.long(name: String): Long =
    optLong(name) ?: throw ApiError(400, "invalid_request", "$name must be a number", "correct_input")

internal fun JsonObject.optBool(name: String): Boolean? = (this[name] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.strings(name: String): List<String> =
    (this[name] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

internal fun JsonObject.objects(name: String): List<JsonObject> =
    (this[name] as? JsonArray)?.map { it as? JsonObject ?: throw ApiError(400, "invalid_request", "$name holds a non-object") }
        ?: emptyList()
