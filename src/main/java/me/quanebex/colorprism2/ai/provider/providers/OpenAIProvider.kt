/*
 * Talks to OpenAI in one of two wire formats chosen at each call by the setting's useResponseApi
 * flag, and holds the chat completions code that OpenAICompatibleProvider also uses. For chat
 * completions, chatCompletionsBody and toChatMessage turn messages into role-tagged entries,
 * chatCompletionResult reads a whole reply, and chatCompletionChunks rebuilds text and tool calls
 * from streamed deltas. For the responses API, responsesBody and toResponseItems build
 * instructions plus typed input items, responsesResult reads the output items, and
 * responseEventChunks reacts to typed stream events. Each streaming path ends with one Done chunk
 * carrying usage, or with an Error chunk through errorsAsChunks.
 */
package me.quanebex.colorprism2.ai.provider.providers

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.AIPart
import me.quanebex.colorprism2.ai.Usage
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.Provider
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.TextGenerationResult
import me.quanebex.colorprism2.ai.ui.MessageRole
import me.quanebex.colorprism2.ai.ui.UIMessage
import me.quanebex.colorprism2.ai.ui.UIMessagePart
import me.quanebex.colorprism2.creation.core.net.ServerSentEvent

/**
 * OpenAI provider. Models come from the setting; text goes through chat completions, or through
 * the responses API when the setting's useResponseApi is on.
 */
class OpenAIProvider(override val setting: ProviderSetting.OpenAI) : Provider {
    override val id: String = setting.id

    override suspend fun listModels(): List<Model> = setting.models

    private val headers: Map<String, String>
        get() = mapOf("Authorization" to "Bearer ${setting.apiKey}")

    /**
     * The flag is read at each call, so both the endpoint path and the body format follow its
     * current value.
     */
    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult = if (setting.useResponseApi) {
        val body = responsesBody(messages, params, stream = false)
        responsesResult(postJson(setting.baseUrl + setting.responsesPath, headers, body, params), params)
    } else {
        val body = chatCompletionsBody(messages, params, setting.includeHistoryReasoning, stream = false)
        chatCompletionResult(postJson(setting.baseUrl + setting.chatCompletionsPath, headers, body, params), params)
    }

    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> = if (setting.useResponseApi) {
        val body = responsesBody(messages, params, stream = true)
        responseEventChunks(sseEvents(setting.baseUrl + setting.responsesPath, headers, body, params))
    } else {
        val body = chatCompletionsBody(messages, params, setting.includeHistoryReasoning, stream = true)
        chatCompletionChunks(sseEvents(setting.baseUrl + setting.chatCompletionsPath, headers, body, params))
    }
}

// ── Chat completions: shared with OpenAICompatibleProvider ──────────────

internal fun chatCompletionsBody(
    messages: List<UIMessage>,
    params: TextGenerationParams,
    includeHistoryReasoning: Boolean,
    stream: Boolean,
): JsonObject = buildJsonObject {
    put("model", params.modelId)
    putJsonArray("messages") {
        // System messages stay in this list, with their role name lowercased, unlike the responses
        // path, which moves them into instructions.
        messages.forEach { message ->
            val tools = message.parts.filterIsInstance<UIMessagePart.Tool>()
            // A TOOL message with several results is split into one tool entry per result, so each
            // carries its own tool_call_id; with one or none it goes through toChatMessage.
            if (message.role == MessageRole.TOOL && tools.size > 1) {
                tools.forEach { tool ->
                    addJsonObject {
                        // The role name lowercased, so TOOL is sent as "tool".
                        put("role", message.role.name.lowercase())
                        put("tool_call_id", tool.toolCallId)
                        put("content", (tool.output ?: JsonObject(emptyMap())).toString())
                    }
                }
            } else {
                add(message.toChatMessage(includeHistoryReasoning))
            }
        }
    }
    params.temperature?.let { put("temperature", it) }
    params.topP?.let { put("top_p", it) }
    params.maxTokens?.let { put("max_tokens", it) }
    // The level is sent as text as it is; no token budget is derived here.
    params.reasoningLevel?.let { put("reasoning_effort", it) }
    // include_usage asks the server to report usage in a final chunk, which chatCompletionChunks
    // reads.
    if (stream) {
        put("stream", true)
        putJsonObject("stream_options") { put("include_usage", true) }
    }
}

/**
 * Converts one message into a chat completions entry; text, images, tool calls and reasoning each
 * go into their own field.
 */
private fun UIMessage.toChatMessage(includeHistoryReasoning: Boolean): JsonObject = buildJsonObject {
    put("role", role.name.lowercase())
    val tools = parts.filterIsInstance<UIMessagePart.Tool>()
    // A TOOL message takes the first tool part's id and the outputs joined by newlines; with no
    // tool parts, both the id and the content are empty.
    if (role == MessageRole.TOOL) {
        put("tool_call_id", tools.firstOrNull()?.toolCallId.orEmpty())
        put("content", tools.joinToString("\n") { (it.output ?: JsonObject(emptyMap())).toString() })
        return@buildJsonObject
    }
    // Without images the content is one string of the text parts joined by newlines. With images
    // it becomes an array of text and image_url parts in their original order; tool and reasoning
    // parts are not part of the content either way.
    if (parts.none { it is UIMessagePart.Image }) {
        put("content", parts.filterIsInstance<UIMessagePart.Text>().joinToString("\n") { it.text })
    } else {
        putJsonArray("content") {
            parts.forEach { part ->
                when (part) {
                    is UIMessagePart.Text -> addJsonObject {
                        put("type", "text")
                        put("text", part.text)
                    }
                    is UIMessagePart.Image -> addJsonObject {
                        put("type", "image_url")
                        putJsonObject("image_url") { put("url", part.url) }
                    }
                    else -> Unit
                }
            }
        }
    }
    // Tool parts in any non-TOOL message become tool_calls, each with its input serialised to a
    // JSON string.
    if (tools.isNotEmpty()) {
        putJsonArray("tool_calls") {
            tools.forEach { tool ->
                addJsonObject {
                    put("id", tool.toolCallId)
                    put("type", "function")
                    putJsonObject("function") {
                        put("name", tool.toolName)
                        put("arguments", tool.input.toString())
                    }
                }
            }
        }
    }
    val reasoning = parts.filterIsInstance<UIMessagePart.Reasoning>()
    // Reasoning is sent back, joined by newlines, only when includeHistoryReasoning is on and the
    // message has some.
    if (includeHistoryReasoning && reasoning.isNotEmpty()) {
        put("reasoning_content", reasoning.joinToString("\n") { it.reasoning })
    }
}

internal fun chatCompletionResult(json: JsonObject, params: TextGenerationParams): TextGenerationResult {
    // Only the first choice is read; with none, parts are empty and finishReason is null.
    val choice = json.array("choices").firstOrNull()
    val message = choice?.get("message") as? JsonObject
    val parts = buildList {
        // Parts are added as reasoning, then text, then tool calls, whatever order the reply's
        // fields came in; a null content adds no text part, but an empty string adds an empty one.
        message?.string("reasoning_content")?.let { add(UIMessagePart.Reasoning(it)) }
        message?.string("content")?.let { add(UIMessagePart.Text(it)) }
        // Blank or missing arguments give an empty input object through parseArguments.
        message?.array("tool_calls")?.forEach { call ->
            val function = call["function"]?.jsonObject
            add(UIMessagePart.Tool(
                toolCallId = call.string("id").orEmpty(),
                toolName = function?.string("name").orEmpty(),
                input = parseArguments(function?.string("arguments")),
            ))
        }
    }
    // Missing token counts read as 0; no usage object leaves usage null.
    val usage = (json["usage"] as? JsonObject)?.let { Usage(it.int("prompt_tokens"), it.int("completion_tokens")) }
    val modelId = json.string("model") ?: params.modelId
    return TextGenerationResult(
        id = json.string("id").orEmpty(),
        modelId = modelId,
        message = assistantMessage(parts, modelId, usage),
        finishReason = choice?.string("finish_reason"),
        usage = usage,
    )
}

/** `data: {chunk}` events up to `data: [DONE]`; tool call fragments are joined per index. */
internal fun chatCompletionChunks(events: Flow<ServerSentEvent>): Flow<AIChunk> = flow {
    // Replaced by any chunk with a usage object, normally the final one requested through
    // include_usage.
    var usage = Usage()
    // A sorted map, so buffered tool calls are emitted in index order at the end.
    val toolCalls = sortedMapOf<Int, ToolCallBuffer>()
    events.collect { event ->
        if (event.data == "[DONE]") return@collect
        val json = Json.parseToJsonElement(event.data).jsonObject
        json.errorText()?.let { throw IOException(it) }
        (json["usage"] as? JsonObject)?.let { usage = Usage(it.int("prompt_tokens"), it.int("completion_tokens")) }
        // Chunks without choices, such as the usage-only chunk, stop here after their usage is
        // read.
        val delta = json.array("choices").firstOrNull()?.get("delta") as? JsonObject ?: return@collect
        // Empty content strings are not emitted.
        delta.string("content")?.takeIf { it.isNotEmpty() }?.let { emit(AIChunk.Delta(it)) }
        delta.array("tool_calls").forEach { call ->
            val buffer = toolCalls.getOrPut(call.int("index")) { ToolCallBuffer() }
            val function = call["function"] as? JsonObject
            function?.string("name")?.let { buffer.name = it }
            function?.string("arguments")?.let { buffer.arguments.append(it) }
        }
    }
    // Tool calls are emitted only after the event flow ends, not when a finish reason arrives.
    toolCalls.values.forEach { emit(it.toChunk()) }
    emit(AIChunk.Done(usage))
}.errorsAsChunks()

// ── Responses API ───────────────────────────────────────────────────────

private fun responsesBody(messages: List<UIMessage>, params: TextGenerationParams, stream: Boolean) = buildJsonObject {
    put("model", params.modelId)
    // System text goes into instructions, so the input list below skips system messages.
    messages.systemText()?.let { put("instructions", it) }
    putJsonArray("input") {
        messages.filter { it.role != MessageRole.SYSTEM }.forEach { message ->
            message.toResponseItems().forEach { add(it) }
        }
    }
    params.temperature?.let { put("temperature", it) }
    params.topP?.let { put("top_p", it) }
    params.maxTokens?.let { put("max_output_tokens", it) }
    // The level is passed as the effort text as it is.
    params.reasoningLevel?.let { level -> putJsonObject("reasoning") { put("effort", level) } }
    if (stream) put("stream", true)
}

private fun UIMessage.toResponseItems(): List<JsonObject> = buildList {
    // Assistant text is output_text; text of any other role is input_text.
    val textType = if (role == MessageRole.ASSISTANT) "output_text" else "input_text"
    val content = parts.mapNotNull { part ->
        when (part) {
            is UIMessagePart.Text -> buildJsonObject {
                put("type", textType)
                put("text", part.text)
            }
            is UIMessagePart.Image -> buildJsonObject {
                put("type", "input_image")
                put("image_url", part.url)
            }
            else -> null
        }
    }
    // A message item is added only when there is text or image content; each tool part follows as
    // its own item, and reasoning parts are dropped.
    if (content.isNotEmpty()) {
        add(buildJsonObject {
            put("role", role.name.lowercase())
            put("content", JsonArray(content))
        })
    }
    parts.filterIsInstance<UIMessagePart.Tool>().forEach { tool ->
        add(buildJsonObject {
            put("call_id", tool.toolCallId)
            // In a TOOL message the part is a function_call_output with the output's JSON text, or
            // an empty object's; otherwise it is a function_call with its serialised input.
            if (role == MessageRole.TOOL) {
                put("type", "function_call_output")
                put("output", (tool.output ?: JsonObject(emptyMap())).toString())
            } else {
                put("type", "function_call")
                put("name", tool.toolName)
                put("arguments", tool.input.toString())
            }
        })
    }
}

/**
 * Shared by the whole-reply reader and the completed stream event; missing counts read as 0.
 */
private fun responseUsage(response: JsonObject): Usage? =
    (response["usage"] as? JsonObject)?.let { Usage(it.int("input_tokens"), it.int("output_tokens")) }

private fun responsesResult(json: JsonObject, params: TextGenerationParams): TextGenerationResult {
    val parts = buildList {
        // Parts keep the order of the output items; item types other than message, reasoning and
        // function_call are ignored, and reasoning comes from the summary texts.
        json.array("output").forEach { item ->
            when (item.string("type")) {
                "message" -> item.array("content").forEach { content ->
                    content.string("text")?.let { add(UIMessagePart.Text(it)) }
                }
                "reasoning" -> item.array("summary").forEach { summary ->
                    summary.string("text")?.let { add(UIMessagePart.Reasoning(it)) }
                }
                "function_call" -> add(UIMessagePart.Tool(
                    toolCallId = item.string("call_id").orEmpty(),
                    toolName = item.string("name").orEmpty(),
                    input = parseArguments(item.string("arguments")),
                ))
            }
        }
    }
    val usage = responseUsage(json)
    val modelId = json.string("model") ?: params.modelId
    // The response's status is reported as the finish reason.
    return TextGenerationResult(
        id = json.string("id").orEmpty(),
        modelId = modelId,
        message = assistantMessage(parts, modelId, usage),
        finishReason = json.string("status"),
        usage = usage,
    )
}

/** Typed events: text deltas, finished function calls, and the usage of `response.completed`. */
private fun responseEventChunks(events: Flow<ServerSentEvent>): Flow<AIChunk> = flow {
    // Set only from the response.completed event; zeros when that event never arrives.
    var usage = Usage()
    events.collect { event ->
        val json = Json.parseToJsonElement(event.data).jsonObject
        // Event types other than these are ignored; a function call is emitted whole once its
        // output item is done, with "{}" when it has no arguments.
        when (json.string("type")) {
            "response.output_text.delta" -> json.string("delta")?.let { emit(AIChunk.Delta(it)) }
            "response.output_item.done" -> (json["item"] as? JsonObject)
                ?.takeIf { it.string("type") == "function_call" }
                ?.let { item ->
                    val call = AIPart.ToolCall(item.string("name").orEmpty(), item.string("arguments") ?: "{}")
                    emit(AIChunk.Part(call))
                }
            "response.completed" -> (json["response"] as? JsonObject)?.let(::responseUsage)?.let { usage = it }
            "response.failed" -> throw IOException((json["response"] as? JsonObject)?.errorText() ?: event.data)
            "error" -> throw IOException(json.string("message") ?: event.data)
        }
    }
    // Emitted after the event flow completes normally; a failed or error event throws first, which
    // errorsAsChunks turns into an Error chunk.
    emit(AIChunk.Done(usage))
}.errorsAsChunks()
