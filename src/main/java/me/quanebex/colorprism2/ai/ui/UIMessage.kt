/*
 * Models one serializable chat message as a role plus ordered parts, with optional model id, usage
 * and finish time, and a creation time that defaults to when the message is built. One method
 * flattens every part kind into a labelled summary, another keeps only text, and companion
 * factories build one-text-part messages with random UUID ids.
 */
package me.quanebex.colorprism2.ai.ui

import java.util.UUID
import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.ai.Usage

/**
 * AI 平台消息
 */
@Serializable
data class UIMessage(
    val id: String,
    val role: MessageRole,
    val parts: List<UIMessagePart>,
    val modelId: String? = null,
    val usage: Usage? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
) {
    /**
     * 获取消息的纯文本内容摘要
     *
     * @param maxLength 最大长度限制
     * @return 消息文本内容
     */
    fun summaryAsText(maxLength: Int = Int.MAX_VALUE): String {
        // Each part becomes one line, so USER with Text("hi") and Tool("search") gives "[USER]
        // hi\n[tool:search]"; role.name is the uppercase constant name, not the serial name.
        val text = "[${role.name}] ${parts.joinToString("\n") {
            when (it) {
                is UIMessagePart.Text -> it.text
                is UIMessagePart.Reasoning -> "[reasoning]${it.reasoning}[/reasoning]"
                is UIMessagePart.Image -> "[image:${it.url}]"
                is UIMessagePart.Tool -> "[tool:${it.toolName}]"
            }
        }}"

        // Truncated results are maxLength plus three characters, since the "..." is added after
        // take.
        return if (text.length > maxLength) {
            text.take(maxLength) + "..."
        } else {
            text
        }
    }

    /**
     * Non-text parts map to empty strings but still get a separator, leaving blank lines.
     */
    fun toText(): String {
        return parts.joinToString("\n") {
            if (it is UIMessagePart.Text) {
                it.text
            } else {
                ""
            }
        }
    }

    companion object {
        fun system(prompt: String) = UIMessage(
            id = newId(),
            role = MessageRole.SYSTEM,
            parts = listOf(UIMessagePart.Text(prompt))
        )

        fun user(prompt: String) = UIMessage(
            id = newId(),
            role = MessageRole.USER,
            parts = listOf(UIMessagePart.Text(prompt))
        )

        fun assistant(prompt: String) = UIMessage(
            id = newId(),
            role = MessageRole.ASSISTANT,
            parts = listOf(UIMessagePart.Text(prompt))
        )

        private fun newId(): String = UUID.randomUUID().toString()
    }
}
