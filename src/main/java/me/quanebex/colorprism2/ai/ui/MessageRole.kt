/*
 * Lists the possible chat message authors, each serialized under a lowercase name such as "tool".
 */
package me.quanebex.colorprism2.ai.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageRole {
    @SerialName("system") SYSTEM,
    @SerialName("user") USER,
    @SerialName("assistant") ASSISTANT,
    @SerialName("tool") TOOL
}
