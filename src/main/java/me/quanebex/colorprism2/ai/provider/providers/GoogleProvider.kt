/*
 * Turns chat messages into requests for Google's generateContent API and maps its replies back
 * into UI parts or stream chunks. Both paths build the payload with contentsBody, which moves
 * system messages into systemInstruction, maps roles to user and model, converts each part through
 * toPart and gathers sampling and thinking options into generationConfig. The model id travels in
 * the URL path rather than the body. Replies are read from the first candidate only, through the
 * parts, isThought and usage readers at the end. When streaming, usage keeps the last value any
 * event reported.
 */
package me.quanebex.colorprism2.ai.provider.providers

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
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

/**
 * Google provider. Models come from the setting; text goes through generateContent, streamed
 * through streamGenerateContent with alt=sse, the system instruction in the payload.
 */
class GoogleProvider(override val setting: ProviderSetting.Google) : Provider {
    override val id: String = setting.id

    override suspend fun listModels(): List<Model> = setting.models

    /**
     * The key goes in a header rather than the query string; custom headers from params are added
     * to it in the request builder.
     */
    private val headers: Map<String, String>
        get() = mapOf("x-goog-api-key" to setting.apiKey)

    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult {
        // The model id is put into the path as it is, with no encoding.
        val url = "${setting.baseUrl}/models/${params.modelId}:generateContent"
        val json = postJson(url, headers, contentsBody(messages, params), params)
        // Only the first candidate is read; with none, parts() gives an empty list and
        // finishReason is null.
        val candidate = json.array("candidates").firstOrNull()
        // A functionCall is checked before the thought flag; a part with neither becomes text,
        // empty when it has no text field.
        val parts = candidate.parts().map { part ->
            val call = part["functionCall"] as? JsonObject
            when {
                call != null -> UIMessagePart.Tool(
                    toolCallId = call.string("id").orEmpty(),
                    toolName = call.string("name").orEmpty(),
                    input = call["args"] as? JsonObject ?: JsonObject(emptyMap()),
                )
                part.isThought() -> UIMessagePart.Reasoning(part.string("text").orEmpty())
                else -> UIMessagePart.Text(part.string("text").orEmpty())
            }
        }
        // Null when the reply has no usageMetadata; missing counts inside it read as 0.
        val usage = json.usage()
        // Falls back to the requested model id when the reply names no model version.
        val modelId = json.string("modelVersion") ?: params.modelId
        return TextGenerationResult(
            id = json.string("responseId").orEmpty(),
            modelId = modelId,
            message = assistantMessage(parts, modelId, usage),
            finishReason = candidate?.string("finishReason"),
            usage = usage,
        )
    }

    /** Each event is a whole GenerateContentResponse; the stream ends when the server closes it. */
    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> = flow {
        // alt=sse asks for server-sent event framing, so each event's data parses as one JSON
        // object.
        val url = "${setting.baseUrl}/models/${params.modelId}:streamGenerateContent?alt=sse"
        // Replaced by every event that carries usageMetadata, so the Done chunk holds the last
        // counts reported, or zeros when none were.
        var usage = Usage()
        sseEvents(url, headers, contentsBody(messages, params), params).collect { event ->
            val json = Json.parseToJsonElement(event.data).jsonObject
            // An event with an error object ends the flow by throwing, which errorsAsChunks turns
            // into an Error chunk.
            json.errorText()?.let { throw IOException(it) }
            json.usage()?.let { usage = it }
            // A function call is emitted whole as it arrives, its args serialised or "{}" when
            // missing, and without the call id that generateText keeps; thought parts are skipped,
            // and text parts without a text field emit nothing.
            json.array("candidates").firstOrNull().parts().forEach { part ->
                val call = part["functionCall"] as? JsonObject
                when {
                    call != null -> emit(AIChunk.Part(AIPart.ToolCall(
                        call.string("name").orEmpty(),
                        (call["args"] ?: JsonObject(emptyMap())).toString(),
                    )))
                    !part.isThought() -> part.string("text")?.let { emit(AIChunk.Delta(it)) }
                }
            }
        }
        // Emitted after the server closes the stream and the event flow completes.
        emit(AIChunk.Done(usage))
    }.errorsAsChunks()

    private fun contentsBody(messages: List<UIMessage>, params: TextGenerationParams) = buildJsonObject {
        // All system messages' text joined by newlines; systemInstruction is left out when there
        // are none.
        messages.systemText()?.let { text ->
            putJsonObject("systemInstruction") { putJsonArray("parts") { addJsonObject { put("text", text) } } }
        }
        putJsonArray("contents") {
            messages.filter { it.role != MessageRole.SYSTEM }.forEach { message ->
                addJsonObject {
                    // USER and TOOL messages both become user; neighbouring messages of one role
                    // are sent as separate entries, not merged.
                    put("role", if (message.role == MessageRole.ASSISTANT) "model" else "user")
                    // Parts that convert to null, that is reasoning while includeHistoryReasoning
                    // is off, are left out.
                    putJsonArray("parts") { message.parts.mapNotNull { it.toPart(message.role) }.forEach { add(it) } }
                }
            }
        }
        // Built apart so that generationConfig is omitted entirely when no option is set.
        val config = buildJsonObject {
            params.temperature?.let { put("temperature", it) }
            params.topP?.let { put("topP", it) }
            params.maxTokens?.let { put("maxOutputTokens", it) }
            // A level that reasoningBudget does not recognise gives null, and no thinkingConfig is
            // sent.
            params.reasoningLevel?.let(::reasoningBudget)?.let { budget ->
                putJsonObject("thinkingConfig") { put("thinkingBudget", budget) }
            }
        }
        if (config.isNotEmpty()) put("generationConfig", config)
    }

    private fun UIMessagePart.toPart(role: MessageRole): JsonObject? = when (this) {
        is UIMessagePart.Text -> buildJsonObject { put("text", text) }
        is UIMessagePart.Reasoning -> if (setting.includeHistoryReasoning) {
            buildJsonObject {
                put("text", reasoning)
                put("thought", true)
            }
        } else {
            null
        }
        is UIMessagePart.Image -> buildJsonObject {
            // A base64 data URL goes inline with its mime type; any other URL is sent as fileData.
            val data = dataUrlParts(url)
            if (data != null) {
                putJsonObject("inlineData") {
                    put("mimeType", data.first)
                    put("data", data.second)
                }
            } else {
                putJsonObject("fileData") { put("fileUri", url) }
            }
        }
        is UIMessagePart.Tool -> buildJsonObject {
            // In a TOOL message the part is a functionResponse keyed by tool name, with an empty
            // object when there is no output; in any other message it is a functionCall with its
            // input.
            if (role == MessageRole.TOOL) {
                putJsonObject("functionResponse") {
                    put("name", toolName)
                    put("response", output ?: JsonObject(emptyMap()))
                }
            } else {
                putJsonObject("functionCall") {
                    put("name", toolName)
                    put("args", input)
                }
            }
        }
    }

    /**
     * A null candidate, or one without a content object, gives an empty list; non-object entries
     * of parts are skipped.
     */
    private fun JsonObject?.parts(): List<JsonObject> = (this?.get("content") as? JsonObject)?.array("parts").orEmpty()

    /**
     * Only a JSON true counts; a missing, false or non-boolean value reads as not a thought.
     */
    private fun JsonObject.isThought(): Boolean = (this["thought"] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * candidatesTokenCount is used as the completion count; missing counts read as 0.
     */
    private fun JsonObject.usage(): Usage? = (this["usageMetadata"] as? JsonObject)?.let {
        Usage(it.int("promptTokenCount"), it.int("candidatesTokenCount"))
    }
}
