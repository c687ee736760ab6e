/*
 * Sends chat completions requests to an OpenAI-compatible server with a bearer token, at baseUrl
 * plus chatCompletionsPath from the setting. Both methods reuse the request builder, reply reader
 * and stream decoder shared from OpenAIProvider.kt, passing the setting's includeHistoryReasoning,
 * and there is no responses API path.
 */
package me.quanebex.colorprism2.ai.provider.providers

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.Provider
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.TextGenerationResult
import me.quanebex.colorprism2.ai.ui.UIMessage

/**
 * Provider for OpenAI-compatible servers. Models come from the setting; text goes through OpenAI's
 * chat completions format at the setting's own base URL and path.
 */
class OpenAICompatibleProvider(override val setting: ProviderSetting.OpenAICompatible) : Provider {
    override val id: String = setting.id

    override suspend fun listModels(): List<Model> = setting.models

    private val headers: Map<String, String>
        get() = mapOf("Authorization" to "Bearer ${setting.apiKey}")

    private val url: String
        get() = setting.baseUrl + setting.chatCompletionsPath

    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult {
        val body = chatCompletionsBody(messages, params, setting.includeHistoryReasoning, stream = false)
        // postJson throws ProviderHttpException on a non-2xx status, so errors leave this method
        // as exceptions.
        return chatCompletionResult(postJson(url, headers, body, params), params)
    }

    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> {
        val body = chatCompletionsBody(messages, params, setting.includeHistoryReasoning, stream = true)
        // sseEvents returns a cold flow, so no request is made until the returned chunk flow is
        // collected.
        return chatCompletionChunks(sseEvents(url, headers, body, params))
    }
}
