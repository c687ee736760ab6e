/*
 * Abilities a model may declare; only TOOL maps to ToolUse in toCapabilities.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModelAbility {
    @SerialName("tool")
    TOOL,
    @SerialName("reasoning")
    REASONING,
}
