/*
 * Sends authenticated HTTP calls against one configured API base: JSON write commands, GET reads,
 * streaming event reads and fixed-size binary uploads. Each public entry point validates its input
 * and resolves the path against the base URL before any session is fetched, then attaches a bearer
 * token. Writes, reads and uploads share a retry path that can send the same request up to three
 * times when responses are 401. The event stream has its own flow with at most one refresh. Every
 * refresh goes through refreshOnce, which compares session generations under a shared mutex.
 */
package me.quanebex.colorprism2.creation.core.net

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Sends frozen outbox commands, authenticated reads, binary uploads and event streams through OkHttp.
 *
 * The caller supplies an already frozen body, method, path, and idempotency key; this transport
 * adds only the bearer token. A mutex around the credential generation comparison ensures that
 * concurrent 401 responses lead to a single refresh of the rejected session.
 */
class AuthenticatedHttpTransport(
    baseUrl: String,
    client: OkHttpClient,
    private val sessionProvider: AccessSessionProvider,
    allowLoopbackHttp: Boolean = false,
) : FrozenCommandTransport, AuthenticatedReadTransport, AuthenticatedBinaryTransport,
    AuthenticatedEventStreamTransport {
    /**
     * Held only inside refreshOnce, so generation checks and refreshes from concurrent callers run
     * one at a time.
     */
    private val refreshMutex = Mutex()
    /**
     * OkHttp treats 0 as no timeout, so writes and uploads have no call or read limit. Both
     * clients derive from the constructor parameter, because inside an initializer the name
     * `client` refers to that parameter rather than this property.
     */
    private val client: OkHttpClient = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Used for GETs and event streams: no overall call limit, but a single socket read that stays
     * silent for 45 seconds fails, including on an idle event stream.
     */
    private val readClient: OkHttpClient = client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    /**
     * Every relative path is resolved against this URL, and validatePath requires the result to
     * keep its scheme, host, port and path prefix.
     */
    private val apiBaseUrl = baseUrl.validatedApiBaseUrl(
        label = "API",
        allowLoopbackHttp = allowLoopbackHttp,
    )

    /**
     * Validation throws IllegalArgumentException before any session lookup, so a malformed command
     * never reaches the network.
     */
    override suspend fun execute(command: FrozenHttpCommand): HttpOutcome {
        val endpoint = validateWrite(command)
        return executeAuthenticated { session -> sendWrite(command, endpoint, session) }
    }

    override suspend fun get(relativePath: String): HttpOutcome {
        val endpoint = validatePath(relativePath)
        return executeAuthenticated { session -> sendRead(endpoint, session) }
    }

    /**
     * Unlike executeAuthenticated, this path refreshes at most once and reports failures by
     * throwing EventStreamHttpException from the flow. flowOn moves the blocking reads onto the IO
     * dispatcher.
     */
    override fun stream(
        relativePath: String,
        lastEventId: String?,
    ): Flow<ServerSentEvent> = flow {
        // For example, "0" and "42" pass, while "007", "-1" and "" are rejected.
        require(lastEventId == null || lastEventId.matches(EVENT_ID_PATTERN)) {
            "Last-Event-ID must be a non-negative sequence"
        }
        val endpoint = validatePath(relativePath)
        val session = sessionProvider.current()
            ?: sessionProvider.establish()
            ?: throw EventStreamHttpException(401, null, identityUnavailable = true)
        sendEventStream(endpoint, session, lastEventId) { response ->
            if (response.code == 401) {
                response.close()
                val refreshed = refreshOnce(session)
                    ?: throw EventStreamHttpException(
                        status = 401,
                        requestId = null,
                        identityUnavailable = true,
                    )
                sendEventStream(endpoint, refreshed, lastEventId) { refreshedResponse ->
                    readEventStream(refreshedResponse) { event -> emit(event) }
                }
            } else {
                readEventStream(response) { event -> emit(event) }
            }
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun putBinary(
        relativePath: String,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream?,
    ): HttpOutcome {
        require(sha256.matches(SHA256_PATTERN)) { "A lowercase SHA-256 digest is required" }
        // The limit is 200 × 1024 × 1024 = 209,715,200 bytes; an empty upload (0) is rejected.
        require(sizeBytes in 1..MAX_UPLOAD_BYTES) { "Upload size is outside the supported range" }
        val endpoint = validatePath(relativePath)
        return executeAuthenticated { session ->
            sendBinary(endpoint, session, sha256, sizeBytes, openContent)
        }
    }

    /**
     * Trace: if the first send returns 401, a refresh or newer session is tried once. If that also
     * returns 401, the method either gives up or makes a third send. The third send happens only
     * when markRevoked returns false and another caller has already installed a session of a
     * different generation.
     */
    private suspend fun executeAuthenticated(
        send: suspend (AccessSession) -> HttpOutcome,
    ): HttpOutcome {
        val initialSession = sessionProvider.current() ?: sessionProvider.establish()
            ?: return HttpOutcome(
                status = 401,
                body = AUTH_REQUIRED_BODY,
                requestId = null,
                identityUnavailable = true,
            )
        val firstOutcome = send(initialSession)
        if (firstOutcome.status != 401) return firstOutcome
        val refreshed = refreshOnce(initialSession)
            ?: return firstOutcome.copy(identityUnavailable = true)
        val retryOutcome = send(refreshed)
        if (retryOutcome.status != 401) return retryOutcome
        refreshed.let { session ->
            if (sessionProvider.markRevoked(session)) return retryOutcome.copy(identityUnavailable = true)
            val current = sessionProvider.current()
                ?: return retryOutcome.copy(identityUnavailable = sessionProvider.current() == null)
            // An unchanged generation means nothing newer exists to try, so the retry outcome is
            // returned after re-querying the provider for the flag.
            if (current.generation == session.generation) {
                return retryOutcome.copy(identityUnavailable = sessionProvider.current() == null)
            }
            val thirdOutcome = send(current)
            if (thirdOutcome.status != 401) return thirdOutcome
            // The final flag mirrors whether markRevoked accepted the third session as revoked.
            return thirdOutcome.copy(identityUnavailable = sessionProvider.markRevoked(current))
        }
    }

    private fun validateWrite(command: FrozenHttpCommand): HttpUrl {
        require(command.method in SUPPORTED_METHODS) { "Unsupported HTTP method" }
        // A key of 15 characters fails and one of 16 passes. Allowed characters run from 0x20
        // (space) to 0x7E, so control and non-ASCII characters fail.
        require(command.idempotencyKey.length in 16..128) {
            "Idempotency-Key must contain 16 to 128 characters"
        }
        require(command.idempotencyKey.all { it.code in 0x20..0x7E }) {
            "Idempotency-Key must contain printable ASCII only"
        }
        val bodyElement = try {
            Json.parseToJsonElement(command.jsonBody)
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException("Command body must be valid JSON", error)
        }
        require(bodyElement is JsonObject) { "Command body must be a JSON object" }
        // The search is recursive, so owner_id is rejected as a key at any nesting depth.
        require(!bodyElement.containsOwnerId()) { "Command body must not contain owner_id" }
        return validatePath(command.relativePath)
    }

    private fun validatePath(relativePath: String): HttpUrl {
        require(relativePath.isNotBlank() &&
            !relativePath.contains('\\') &&
            !relativePath.contains('#')
        ) { "A relative API path without a fragment is required" }
        // Only the segments before '?' are checked for dot segments. "a/../b" fails, while
        // "items?q=.." passes.
        val pathWithoutQuery = relativePath.substringBefore('?')
        require(
            pathWithoutQuery.split('/').none { it == "." || it == ".." },
        ) { "Relative API paths cannot traverse directories" }
        val endpoint = requireNotNull(apiBaseUrl.resolve(relativePath)) {
            "Invalid relative API path"
        }
        require(
            endpoint.scheme == apiBaseUrl.scheme &&
                endpoint.host == apiBaseUrl.host &&
                endpoint.port == apiBaseUrl.port &&
                endpoint.encodedPath.startsWith(apiBaseUrl.encodedPath),
        ) { "Request path must stay under the configured API base URL" }
        // This checks the resolved query parameter names, so "?owner_id=1" is refused for reads,
        // streams and uploads too.
        require("owner_id" !in endpoint.queryParameterNames) {
            "Business requests must not designate owner_id"
        }
        return endpoint
    }

    private suspend fun refreshOnce(rejected: AccessSession): AccessSession? =
        refreshMutex.withLock {
            val current = sessionProvider.current()
            // A generation different from the rejected one means another caller already refreshed,
            // so that session is reused without a second exchange.
            if (current != null && current.generation != rejected.generation) {
                current
            } else {
            // The rejected generation is still active. Refresh it exactly once; every caller
                // queued behind this mutex recognizes that new generation and replays instead of
                // starting a second exchange.
                sessionProvider.refreshAfter(rejected)
            }
        }

    private suspend fun sendWrite(
        command: FrozenHttpCommand,
        endpoint: HttpUrl,
        session: AccessSession,
    ): HttpOutcome = withContext(Dispatchers.IO) {
        // The frozen body string is sent byte for byte, and the Idempotency-Key stays the same on
        // every retry of the same command.
        val requestBody = command.jsonBody.toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("Idempotency-Key", command.idempotencyKey)
            .method(command.method, requestBody)
            .build()
        client.newCall(request).execute().use { response -> response.toOutcome() }
    }

    private suspend fun sendRead(endpoint: HttpUrl, session: AccessSession): HttpOutcome =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer ${session.accessToken}")
                .get()
                .build()
            val call = readClient.newCall(request)
            call.withCancellableResponse { response -> response.toOutcome() }
        }

    private suspend fun sendEventStream(
        endpoint: HttpUrl,
        session: AccessSession,
        lastEventId: String?,
        consume: suspend (Response) -> Unit,
    ) {
        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer ${session.accessToken}")
            .header("Accept", EVENT_STREAM_MEDIA_TYPE)
            .apply {
                // Sent only when resuming, so the server can continue after that sequence number.
                if (lastEventId != null) header("Last-Event-ID", lastEventId)
            }
            .get()
            .build()
        readClient.newCall(request).withCancellableResponse(consume)
    }

    private suspend fun readEventStream(
        response: Response,
        emit: suspend (ServerSentEvent) -> Unit,
    ) {
        // The status and X-Request-ID are carried in the exception. identityUnavailable is set
        // only for 401, which on this path arrives after a refresh or from the non-401 branch.
        if (!response.isSuccessful) {
            throw EventStreamHttpException(
                status = response.code,
                requestId = response.header("X-Request-ID"),
                identityUnavailable = response.code == 401,
            )
        }
        val source = response.body?.source() ?: throw IOException("Event stream response has no body")
        val parser = ServerSentEventParser()
        while (true) {
            // Lines are read until end of stream. finish then gives the parser one last chance to
            // emit an event that has no trailing blank line.
            val line = source.readUtf8Line() ?: break
            parser.accept(line)?.let { event -> emit(event) }
        }
        parser.finish()?.let { event -> emit(event) }
    }

    private suspend fun sendBinary(
        endpoint: HttpUrl,
        session: AccessSession,
        sha256: String,
        sizeBytes: Long,
        openContent: suspend () -> InputStream?,
    ): HttpOutcome {
        // sendBinary runs once per attempt in executeAuthenticated, so each retry opens a fresh
        // stream, which the one-shot body needs. A null stream throws IOException instead of
        // returning an outcome.
        val content = openContent() ?: throw IOException("Private asset copy is unavailable")
        return withContext(Dispatchers.IO) {
            content.use { source ->
                val uploadBody = object : RequestBody() {
                    override fun contentType(): MediaType = OCTET_STREAM_MEDIA_TYPE
                    override fun contentLength(): Long = sizeBytes
                    override fun isOneShot(): Boolean = true

                    override fun writeTo(sink: BufferedSink) {
                        val buffer = ByteArray(BINARY_BUFFER_SIZE)
                        var remaining = sizeBytes
                        while (true) {
                            // Example: with sizeBytes 100 and a stream of 150 bytes, remaining
                            // becomes -50 after the first read, and the exception fires before
                            // that chunk is written. A stream of 80 bytes ends with remaining 20
                            // and fails after the loop.
                            val read = source.read(buffer)
                            if (read < 0) break
                            remaining -= read
                            if (remaining < 0) {
                                throw IOException("Private asset copy exceeds its frozen byte size")
                            }
                            sink.write(buffer, 0, read)
                        }
                        if (remaining != 0L) {
                            throw IOException("Private asset copy is shorter than its frozen byte size")
                        }
                    }
                }
                val request = Request.Builder()
                    .url(endpoint)
                    .header("Authorization", "Bearer ${session.accessToken}")
                    .header("X-Content-SHA256", sha256)
                    .put(uploadBody)
                    .build()
                client.newCall(request).execute().use { response -> response.toOutcome() }
            }
        }
    }

    /**
     * The whole body is read into memory as a string, and a null body becomes "".
     */
    private fun Response.toOutcome(): HttpOutcome = HttpOutcome(
        status = code,
        body = body?.string().orEmpty(),
        requestId = header("X-Request-ID"),
    )

    /**
     * Only object keys count: a string value "owner_id" or another primitive never matches.
     */
    private fun JsonElement.containsOwnerId(): Boolean = when (this) {
        is JsonObject -> keys.contains("owner_id") || values.any { it.containsOwnerId() }
        is JsonArray -> any { it.containsOwnerId() }
        else -> false
    }

    private companion object {
        /** Body returned when no session can be established. */
        const val AUTH_REQUIRED_BODY = """{"error":{"code":"authentication_required"}}"""
        /**
         * 200 MiB upper bound for putBinary. Uploads are copied in 64 KiB chunks.
         */
        const val MAX_UPLOAD_BYTES = 200L * 1_024L * 1_024L
        const val BINARY_BUFFER_SIZE = 64 * 1_024

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val OCTET_STREAM_MEDIA_TYPE = "application/octet-stream".toMediaType()
        val SHA256_PATTERN = Regex("^[a-f0-9]{64}$")
        /**
         * Accepts only decimal sequence numbers without leading zeros, matching the require
         * message in stream.
         */
        val EVENT_ID_PATTERN = Regex("^(0|[1-9][0-9]*)$")
        const val EVENT_STREAM_MEDIA_TYPE = "text/event-stream"
        val SUPPORTED_METHODS = setOf("POST", "PUT", "PATCH", "DELETE")
    }
}
