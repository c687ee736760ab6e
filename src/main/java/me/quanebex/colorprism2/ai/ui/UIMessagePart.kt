package me.quanebex.colorprism2.ai.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One piece of a [UIMessage]: text, reasoning, an image by URL, or a tool call with its result.
 */
@Serializable
sealed class UIMessagePart {
    @Serializable
    @SerialName("text")
    data class Text(val text: String) : UIMessagePart()

    @Serializable
    @SerialName("reasoning")
    data class Reasoning(val reasoning: String) : UIMessagePart()

    @Serializable
    @SerialName("image")
    data class Image(val url: String) : UIMessagePart()

    /** [output] stays null until the tool has answered. */
    @Serializable
    @SerialName("tool")
    data class Tool(
        val toolCallId: String,
        val toolName: String,
        val input: JsonObject,
        val output: JsonObject? = null,
    ) : UIMessagePart()
}
