package me.quanebex.colorprism2.ai.provider.providers

import me.quanebex.colorprism2.ai.ui.UIMessage

/**
 * Flattens the messages into a single string, one line per message.
 * Text legend: `[user] hello\n[assistant] hi there`.
 */
fun List<UIMessage>.flattenToText(): String =
    joinToString("\n") { msg ->
        val role = when (msg.role) {
            // This when has no else branch, so a new MessageRole will not compile here until it
            // gets a label. Parts are joined with no separator, and a message with no parts still
            // yields its label, e.g. "[user] ".
            me.quanebex.colorprism2.ai.ui.MessageRole.SYSTEM -> "system"
            me.quanebex.colorprism2.ai.ui.MessageRole.USER -> "user"
            me.quanebex.colorprism2.ai.ui.MessageRole.ASSISTANT -> "assistant"
            me.quanebex.colorprism2.ai.ui.MessageRole.TOOL -> "tool"
        }
        "[$role] " + msg.parts.joinToString("") { part ->
            when (part) {
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Text -> part.text
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Reasoning -> part.reasoning
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Image -> "[image:${part.url}]"
                is me.quanebex.colorprism2.ai.ui.UIMessagePart.Tool -> "[tool:${part.toolName}]"
            }
        }
    }
