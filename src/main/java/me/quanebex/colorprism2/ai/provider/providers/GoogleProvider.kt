package me.quanebex.colorprism2.ai.provider.providers

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.provider.Model
import me.quanebex.colorprism2.ai.provider.Provider
import me.quanebex.colorprism2.ai.provider.ProviderSetting
import me.quanebex.colorprism2.ai.provider.TextGenerationParams
import me.quanebex.colorprism2.ai.provider.TextGenerationResult
import me.quanebex.colorprism2.ai.ui.UIMessage

/**
 * Google provider. Models come from the setting; text generation and streaming
 * are not implemented yet.
 */
class GoogleProvider(override val setting: ProviderSetting.Google) : Provider {
    /**
     * The id is read once from the setting when the provider is built, so this provider and its
     * setting always report the same id.
     */
    override val id: String = setting.id

    /**
     * Models are never fetched here. The list is whatever the Google setting holds, and an empty
     * list in the setting means no models are offered.
     */
    override suspend fun listModels(): List<Model> = setting.models

    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult {
        TODO("Google streamGenerateContent — system instruction in payload, messages under contents[].parts[]")
    }

    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> = flow {
        TODO("Google SSE — alt=sse parameter; candidates[].content.parts[].text for deltas")
    }
}
