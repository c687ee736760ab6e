/*
 * Turns chat messages and generation params into requests for Anthropic's messages API, and turns
 * its replies back into UI parts or stream chunks. Both generateText and streamText build the
 * request with messagesBody, which lifts system messages into the top-level system field, merges
 * neighbouring turns of one role and converts each part through toBlock. The non-streaming path
 * reads the content blocks of one JSON reply. The streaming path walks typed server-sent events,
 * keeping token counts and open tool_use blocks in local state until the event flow ends, then
 * emits a Done chunk. HTTP, JSON access and error-to-chunk handling come from shared helpers.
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
import me.quanebex.colorprism2.ai.Usage
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.Provider
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.TextGenerationResult
import me.quanebex.colorprism2.ai.ui.MessageRole
import me.quanebex.colorprism2.ai.ui.UIMessage
import me.quanebex.colorprism2.ai.ui.UIMessagePart

/**
 * Anthropic provider. Models come from the setting; text goes through the messages API, with the
 * system prompt in its top-level field.
 */
class AnthropicProvider(override val setting: ProviderSetting.Anthropic) : Provider {
    override val id: String = setting.id

    override suspend fun listModels(): List<Model> = setting.models

    /**
     * A getter, so the map is rebuilt from the setting for each request rather than held in a
     * field.
     */
    private val headers: Map<String, String>
        get() = mapOf("x-api-key" to setting.apiKey, "anthropic-version" to ANTHROPIC_VERSION)

    /**
     * Plain concatenation, so baseUrl and messagesPath must supply the slash between them
     * themselves.
     */
    private val url: String
        get() = setting.baseUrl + setting.messagesPath

    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult {
        // postJson throws ProviderHttpException on a non-2xx status, so failures leave this method
        // as exceptions rather than as a result; the custom body keys and headers in params are
        // merged in there.
        val json = postJson(url, headers, messagesBody(messages, params, stream = false), params)
        val parts = buildList {
            // Blocks keep the order of the content array, so a thinking block before the text
            // stays before it; block types other than text, thinking and tool_use are dropped, and
            // a tool_use without an input object gets an empty one.
            json.array("content").forEach { block ->
                when (block.string("type")) {
                    "text" -> add(UIMessagePart.Text(block.string("text").orEmpty()))
                    "thinking" -> add(UIMessagePart.Reasoning(block.string("thinking").orEmpty()))
                    "tool_use" -> add(UIMessagePart.Tool(
                        toolCallId = block.string("id").orEmpty(),
                        toolName = block.string("name").orEmpty(),
                        input = block["input"] as? JsonObject ?: JsonObject(emptyMap()),
                    ))
                }
            }
        }
        // Missing token fields read as 0 through int(); a reply with no usage object leaves usage
        // null, both in the result and on the message.
        val usage = (json["usage"] as? JsonObject)?.let { Usage(it.int("input_tokens"), it.int("output_tokens")) }
        // Falls back to the requested model id when the reply does not name one.
        val modelId = json.string("model") ?: params.modelId
        return TextGenerationResult(
            id = json.string("id").orEmpty(),
            modelId = modelId,
            message = assistantMessage(parts, modelId, usage),
            finishReason = json.string("stop_reason"),
            usage = usage,
        )
    }

    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> = flow {
        // Both counts stay 0 if the server reports no usage. message_start sets both, and each
        // message_delta with usage overwrites only the output count, so output counts of 12 and
        // then 87 end as 87 in the Done chunk.
        var promptTokens = 0
        var completionTokens = 0
        // tool_use blocks by their index, until content_block_stop ends them.
        val toolCalls = mutableMapOf<Int, ToolCallBuffer>()
        // The body is built and the request made only when the returned flow is collected, because
        // this runs inside the flow builder.
        sseEvents(url, headers, messagesBody(messages, params, stream = true), params).collect { event ->
            val json = Json.parseToJsonElement(event.data).jsonObject
            // Events without an index read as 0 through int(); the index is only used by the
            // content_block events.
            val index = json.int("index")
            when (json.string("type")) {
                "message_start" -> ((json["message"] as? JsonObject)?.get("usage") as? JsonObject)?.let {
                    promptTokens = it.int("input_tokens")
                    completionTokens = it.int("output_tokens")
                }
                "content_block_start" -> (json["content_block"] as? JsonObject)
                    ?.takeIf { it.string("type") == "tool_use" }
                    ?.let { toolCalls[index] = ToolCallBuffer(it.string("name").orEmpty()) }
                "content_block_delta" -> {
                    // Only text deltas and tool argument fragments are handled; thinking deltas
                    // and other delta types are not emitted.
                    val delta = json["delta"] as? JsonObject
                    // Argument fragments for an index with no open tool_use buffer are dropped, as
                    // are those arriving after its content_block_stop.
                    when (delta?.string("type")) {
                        "text_delta" -> emit(AIChunk.Delta(delta.string("text").orEmpty()))
                        "input_json_delta" ->
                            toolCalls[index]?.arguments?.append(delta.string("partial_json").orEmpty())
                    }
                }
                "content_block_stop" -> toolCalls.remove(index)?.let { emit(it.toChunk()) }
                "message_delta" -> (json["usage"] as? JsonObject)?.let { completionTokens = it.int("output_tokens") }
                "error" -> throw IOException(json.errorText() ?: event.data)
            }
        }
        // Reached only when the event flow completes normally; an error event or HTTP failure
        // throws, and errorsAsChunks turns that into an Error chunk, so no Done follows. Tool
        // buffers never stopped are not emitted.
        emit(AIChunk.Done(Usage(promptTokens, completionTokens)))
    }.errorsAsChunks()

    private fun messagesBody(
        messages: List<UIMessage>,
        params: TextGenerationParams,
        stream: Boolean,
    ) = buildJsonObject {
        put("model", params.modelId)
        // The text of all system messages joined by newlines; the field is left out when there are
        // none.
        messages.systemText()?.let { put("system", it) }
        // Roles must alternate: a tool result is a user turn, and neighbours of one role merge.
        val turns = mutableListOf<Pair<String, MutableList<JsonObject>>>()
        // TOOL messages map to user turns, so user, assistant, tool, user becomes user, assistant,
        // user, with the tool results and the later user text in one turn.
        messages.filter { it.role != MessageRole.SYSTEM }.forEach { message ->
            val role = if (message.role == MessageRole.ASSISTANT) "assistant" else "user"
            // Reasoning parts convert to null and are dropped; a message with no other parts still
            // opens a turn with an empty block list when its role differs from the previous one.
            val blocks = message.parts.mapNotNull { it.toBlock(message.role) }
            if (turns.lastOrNull()?.first == role) {
                turns.last().second += blocks
            } else {
                turns += role to blocks.toMutableList()
            }
        }
        putJsonArray("messages") {
            turns.forEach { (role, blocks) ->
                addJsonObject {
                    put("role", role)
                    put("content", JsonArray(blocks))
                }
            }
        }
        // reasoningBudget maps low, medium and high to 1024, 4096 and 16384 tokens or parses a
        // number; any other level gives null and thinking stays off. With no maxTokens and level
        // "medium", max_tokens is 4096 + 4096 = 8192; an explicit maxTokens is sent as it is,
        // whatever the budget.
        val budget = params.reasoningLevel?.let(::reasoningBudget)
        // max_tokens is required; a thinking budget is spent out of it.
        put("max_tokens", params.maxTokens ?: (DEFAULT_MAX_TOKENS + (budget ?: 0)))
        params.temperature?.let { put("temperature", it) }
        params.topP?.let { put("top_p", it) }
        budget?.let {
            putJsonObject("thinking") {
                put("type", "enabled")
                put("budget_tokens", it)
            }
        }
        // The stream flag is only added for streaming calls.
        if (stream) put("stream", true)
    }

    /**
     * Reasoning is not sent back even with includeHistoryReasoning: Anthropic takes a thinking
     * block back only with its signature, which UIMessagePart does not keep.
     */
    private fun UIMessagePart.toBlock(role: MessageRole): JsonObject? = when (this) {
        is UIMessagePart.Text -> buildJsonObject {
            put("type", "text")
            put("text", text)
        }
        is UIMessagePart.Image -> buildJsonObject {
            put("type", "image")
            putJsonObject("source") {
                // A base64 data URL is sent inline with its mime type; any other URL is sent as a
                // url source.
                val data = dataUrlParts(url)
                if (data != null) {
                    put("type", "base64")
                    put("media_type", data.first)
                    put("data", data.second)
                } else {
                    put("type", "url")
                    put("url", url)
                }
            }
        }
        is UIMessagePart.Tool -> if (role == MessageRole.TOOL) {
            // In a TOOL message the part is a result, sent as the output JSON's text, or an empty
            // object's text when there is no output; in any other message it is a call with its
            // input.
            buildJsonObject {
                put("type", "tool_result")
                put("tool_use_id", toolCallId)
                put("content", (output ?: JsonObject(emptyMap())).toString())
            }
        } else {
            buildJsonObject {
                put("type", "tool_use")
                put("id", toolCallId)
                put("name", toolName)
                put("input", input)
            }
        }
        is UIMessagePart.Reasoning -> null
    }

    private companion object {
        const val ANTHROPIC_VERSION = "2023-06-01"
        /**
         * The output budget used when params set no maxTokens; any thinking budget is added on
         * top.
         */
        const val DEFAULT_MAX_TOKENS = 4096
    }
}
