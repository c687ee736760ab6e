package me.quanebex.colorprism2.ai

import kotlinx.coroutines.flow.Flow

/**
 * Unified AI response.
 *
 * The two sealed branches mirror the two calling shapes a consumer needs:
 * blocking [Single] for one-shot generation, streaming [Stream] for
 * incremental UI updates.
 */
sealed interface AIResponse {
    /**
     * Left empty so extension functions can be declared on AIResponse.Companion and called as
     * AIResponse.name(...); it holds no state of its own.
     */
    companion object

    /**
     * Buffered, fully-assembled response.
     *
     * @property parts ordered content pieces.
     * @property usage token accounting.
     */
    data class Single(
        val text: String,
        val parts: List<AIPart> = emptyList(),
        val usage: Usage = Usage(),
    ) : AIResponse

    /**
     * Streaming response. Consumers iterate [chunks] in order to receive
     * incremental [AIChunk] values.
     */
    data class Stream(
        val chunks: Flow<AIChunk>,
    ) : AIResponse
}
