/*
 * Represents pieces of an AI message as a sealed, serializable set: plain text, an image by URI, a
 * tool call, or a tool result.
 */
package me.quanebex.colorprism2.ai

import kotlinx.serialization.Serializable

@Serializable
sealed interface AIPart {
    @Serializable
    data class Text(val content: String) : AIPart

    /**
     * When mime is absent, it defaults to image/jpeg.
     */
    @Serializable
    data class Image(
        val uri: String,
        val mime: String = "image/jpeg",
    ) : AIPart

    /**
     * Tool arguments and results are kept as raw JSON strings.
     */
    @Serializable
    data class ToolCall(
        val name: String,
        val argsJson: String,
    ) : AIPart

    @Serializable
    data class ToolResult(
        val name: String,
        val resultJson: String,
    ) : AIPart
}
