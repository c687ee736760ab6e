/*
 * Routes one AIRequest to a provider. The registry chooses a provider for the request's
 * capabilities, pickModel chooses one of its models, and buildMessages turns the request into UI
 * messages. The call then either waits for one finished text or returns the provider's stream. A
 * missing provider or model throws NoCapableProviderException before any message is built.
 */
package me.quanebex.colorprism2.ai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.Provider
import me.quanebex.colorprism2.ai.provider.ProviderRegistry
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.toCapabilities
import me.quanebex.colorprism2.ai.ui.MessageRole
import me.quanebex.colorprism2.ai.ui.UIMessage
import me.quanebex.colorprism2.ai.ui.UIMessagePart

class DefaultAIClient(
    private val registry: ProviderRegistry,
) : AIClient {

    override suspend fun complete(req: AIRequest): AIResponse {
        // A request listing one capability twice collapses to a single entry here.
        val required = req.capability.toSet()
        val provider = registry.firstSupporting(required)
            ?: throw NoCapableProviderException(
                "No enabled provider supports $required. Configure one in Settings → AI Providers.",
            )
        // Failing here means the provider passed the registry check but none of its configured
        // models covers every required capability.
        val model = pickModel(provider, required)
            ?: throw NoCapableProviderException(
                "Provider ${provider.id} has no model satisfying $required.",
            )
        val messages = buildMessages(req)
        // Temperature is narrowed to Float. A null temperature or maxTokens stays null.
        val params = TextGenerationParams(modelId = model.modelId, temperature = req.temperature?.toFloat(), maxTokens = req.maxTokens)

        // Short responses: if the request forced a JSON schema OR the caller declared
        // CheapFast, return a single-shot. Otherwise stream and return a flow.
        val singleShot = req.jsonSchema != null || AICapability.CheapFast in required
        return if (singleShot) {
            val result = provider.generateText(messages, params)
            // Parts are always empty here. When the provider reports no usage, a default Usage()
            // is filled in.
            AIResponse.Single(
                text = result.message.toText(),
                parts = emptyList(),
                usage = result.usage ?: Usage(),
            )
        } else {
            AIResponse.Stream(provider.streamText(messages, params))
        }
    }

    /**
     * Requests run one after another in list order. The first exception stops the rest, and no
     * partial list is returned.
     */
    override suspend fun completeAll(reqs: List<AIRequest>): List<AIResponse> =
        reqs.map { complete(it) }

    /**
     * Emits a single snapshot of the registry status and then completes, so later changes are not
     * seen.
     */
    override fun capabilityReport(): Flow<List<ProviderStatus>> = flowOf(registry.status())
}

/**
 * The optional system message comes first, then one message per part in the request's order. Tool
 * JSON must parse to an object, or the cast throws. A tool result carries the id of the earliest
 * unanswered call of the same name before it.
 */
private fun buildMessages(req: AIRequest): List<UIMessage> = buildList {
    // Maps each tool name to a FIFO queue of generated call ids. For example, calls A, A then
    // result A pair the result with the first A's id.
    val openCallIds = mutableMapOf<String, ArrayDeque<String>>()
    req.system?.let { add(UIMessage.system(it)) }
    addAll(req.parts.map { part ->
        when (part) {
            is AIPart.Text -> UIMessage.user(part.content)
            is AIPart.Image -> UIMessage(
                id = java.util.UUID.randomUUID().toString(),
                role = MessageRole.USER,
                parts = listOf(UIMessagePart.Image(part.uri)),
            )

            is AIPart.ToolCall -> UIMessage(
                id = java.util.UUID.randomUUID().toString(),
                role = MessageRole.ASSISTANT,
                parts = listOf(UIMessagePart.Tool(
                    toolName = part.name,
                    toolCallId = java.util.UUID.randomUUID().toString().also { openCallIds.getOrPut(part.name) { ArrayDeque() }.addLast(it) },
                    input = Json.parseToJsonElement(part.argsJson) as JsonObject,
                )),
            )

            is AIPart.ToolResult -> UIMessage(
                id = java.util.UUID.randomUUID().toString(),
                role = MessageRole.TOOL,
                parts = listOf(UIMessagePart.Tool(
                    toolName = part.name,
                    input = kotlinx.serialization.json.JsonObject(emptyMap()),
                    output = Json.parseToJsonElement(part.resultJson) as JsonObject,
                    toolCallId = openCallIds[part.name]?.removeFirstOrNull().orEmpty(),
                )),
            )
        }
    })
}

private fun pickModel(provider: Provider, caps: Set<AICapability>): Model? {
    val models = provider.setting.models
    // Returns the first model in settings order whose capabilities contain all of caps. An empty
    // caps matches the first model, and an empty model list gives null.
    return models.firstOrNull { m ->
        caps.all { c -> c in m.toCapabilities() }
    }
}
