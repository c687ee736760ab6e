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
 * OpenAI provider. Models come from the setting; text generation and streaming
 * are not implemented yet.
 */
class OpenAIProvider(override val setting: ProviderSetting.OpenAI) : Provider {
    /**
     * The id is read once from the setting when the provider is built, so this provider and its
     * setting always report the same id.
     */
    override val id: String = setting.id

    /**
     * Models are never fetched here. The list is whatever the OpenAI setting holds, and an empty
     * list in the setting means no models are offered.
     */
    override suspend fun listModels(): List<Model> = setting.models

    override suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult {
        TODO("OpenAI /chat/completions non-streaming call — see provider/providers/ProviderSkeletons.kt docstring")
    }

    override suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk> = flow {
        TODO("OpenAI /chat/completions?stream=true via OkHttp SSE")
    }
}
