/*
 * Defines the contract each AI backend implements: text generation from UI messages, either whole
 * or streamed, and listing its models.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.coroutines.flow.Flow
import me.quanebex.colorprism2.ai.AIChunk
import me.quanebex.colorprism2.ai.ui.UIMessage

interface Provider {
    val id: String
    val setting: ProviderSetting

    suspend fun generateText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): TextGenerationResult

    /**
     * Returns the reply as a Flow of chunks instead of one TextGenerationResult.
     */
    suspend fun streamText(
        messages: List<UIMessage>,
        params: TextGenerationParams,
    ): Flow<AIChunk>

    suspend fun listModels(): List<Model>
}
