package me.quanebex.colorprism2.ai.provider.providers

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.AIPart
import me.quanebex.colorprism2.ai.Usage
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.ui.MessageRole
import me.quanebex.colorprism2.ai.ui.UIMessage
import me.quanebex.colorprism2.ai.ui.UIMessagePart
import me.quanebex.colorprism2.creation.core.net.ServerSentEvent
import me.quanebex.colorprism2.creation.core.net.ServerSentEventParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Flattens the messages into a single string, one line per message.
 * Text legend: `[user] hello\n[assistant] hi there`.
 */
fun List<UIMessage>.flattenToText(): String =
    joinToString("\n") { msg ->
        val role = when (msg.role) {
            // This when has no else branch, so a new MessageRole will not compile here until it
            // gets a label. Parts are joined with no separator, and a message with no parts still
            // yields its label, e.g. "[user] ".
            me.quanebex.colorprism2.ai.ui.MessageRole.SYSTEM -> "system"
            me.quanebex.colorprism2.ai.ui.MessageRole.USER -> "user"
            me.quanebex.colorprism2.ai.ui.MessageRole.ASSISTANT -> "assistant"
            me.quanebex.colorprism2.ai.ui.MessageRole.TOOL -> "tool"
        }
        "[$role] " + msg.parts.joinToString("") { part ->
            when (part) {
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Text -> part.text
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Reasoning -> part.reasoning
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Image -> "[image:${part.url}]"
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Tool -> "[tool:${part.toolName}]"
            }
        }
    }

/**
 * A provider answered with a non-2xx status; [message] carries the error text of its JSON body.
 */
class ProviderHttpException(val statusCode: Int, message: String) : IOException(message)

private val JSON_MEDIA_TYPE = "application/json".toMediaType()

private val providerHttpClient: OkHttpClient = OkHttpClient.Builder()
    // Replies of large models can take minutes before the first byte.
    .readTimeout(2, TimeUnit.MINUTES)
    .build()

/** POSTs [body] with [params]' custom body keys and headers added, and returns the JSON reply. */
internal suspend fun postJson(
    url: String,
    headers: Map<String, String>,
    body: JsonObject,
    params: TextGenerationParams,
): JsonObject = withContext(Dispatchers.IO) {
    providerHttpClient.newCall(jsonRequest(url, headers, body, params)).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw ProviderHttpException(response.code, errorMessage(response.code, text))
        Json.parseToJsonElement(text).jsonObject
    }
}

/** POSTs [body] like [postJson] and reads the reply as server-sent events. */
internal fun sseEvents(
    url: String,
    headers: Map<String, String>,
    body: JsonObject,
    params: TextGenerationParams,
): Flow<ServerSentEvent> = flow {
    val request = jsonRequest(url, headers + ("Accept" to "text/event-stream"), body, params)
    providerHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            val text = response.body?.string().orEmpty()
            throw ProviderHttpException(response.code, errorMessage(response.code, text))
        }
        val source = response.body?.source() ?: throw IOException("Event stream response has no body")
        val parser = ServerSentEventParser()
        while (true) {
            val line = source.readUtf8Line() ?: break
            parser.accept(line)?.let { emit(it) }
        }
        parser.finish()?.let { emit(it) }
    }
}.flowOn(Dispatchers.IO)

private fun jsonRequest(
    url: String,
    headers: Map<String, String>,
    body: JsonObject,
    params: TextGenerationParams,
): Request {
    // A custom body value that parses as JSON (a number, true, an object) is sent as such.
    val custom = params.customBody.mapValues { (_, value) ->
        runCatching { Json.parseToJsonElement(value) }.getOrElse { JsonPrimitive(value) }
    }
    return Request.Builder()
        .url(url)
        .apply { (headers + params.customHeaders).forEach { (name, value) -> header(name, value) } }
        .post(JsonObject(body + custom).toString().toRequestBody(JSON_MEDIA_TYPE))
        .build()
}

/** The `error.message` of a provider's error body, which all four wire formats share. */
internal fun JsonObject.errorText(): String? = (this["error"] as? JsonObject)?.string("message")

private fun errorMessage(code: Int, body: String): String {
    val json = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
    return "HTTP $code: ${json?.errorText() ?: body}"
}

/** Streaming errors end the flow as one [AIChunk.Error], as the Provider contract says. */
internal fun Flow<AIChunk>.errorsAsChunks(): Flow<AIChunk> = catch { emit(AIChunk.Error(it)) }

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

internal fun JsonObject.array(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Tool arguments arrive as a JSON string; an empty one means no arguments. */
internal fun parseArguments(arguments: String?): JsonObject =
    arguments?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

internal fun assistantMessage(parts: List<UIMessagePart>, modelId: String, usage: Usage?) = UIMessage(
    id = UUID.randomUUID().toString(),
    role = MessageRole.ASSISTANT,
    parts = parts,
    modelId = modelId,
    usage = usage,
)

/** The system messages' text, joined; null when there are none. */
internal fun List<UIMessage>.systemText(): String? =
    filter { it.role == MessageRole.SYSTEM }.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.toText() }

/** Splits a `data:<mime>;base64,<data>` URL into its mime type and data; null for other URLs. */
internal fun dataUrlParts(url: String): Pair<String, String>? =
    if (url.startsWith("data:") && url.contains(";base64,")) {
        url.removePrefix("data:").substringBefore(';') to url.substringAfter("base64,")
    } else {
        null
    }

/** A thinking budget in tokens for a reasoning level: low, medium, high, or a number. */
internal fun reasoningBudget(level: String): Int? = when (level.lowercase()) {
    "low" -> 1024
    "medium" -> 4096
    "high" -> 16384
    else -> level.toIntOrNull()
}

/** Collects the fragments of one streamed tool call. */
internal class ToolCallBuffer(var name: String = "") {
    val arguments = StringBuilder()

    fun toChunk() = AIChunk.Part(AIPart.ToolCall(name, arguments.toString().ifEmpty { "{}" }))
}
