package me.quanebex.colorprism2.ai

import kotlinx.serialization.Serializable

/**
 * Unified AI request.
 *
 * - [capability] declares the request intent (Chat / StructuredJson / ...).
 * - [system] system prompt.
 * - [parts] ordered content.
 * - [jsonSchema] only meaningful when capability contains StructuredJson
 *   (enforced by the init block below, see 规约 A-3).
 *
 * Must have at least one [parts] entry — system prompt alone is not a
 * request.
 */
@Serializable
data class AIRequest(
    val capability: List<AICapability> = listOf(AICapability.Chat),
    val system: String? = null,
    val parts: List<AIPart> = emptyList(),
    val jsonSchema: JsonSchema? = null,
    val temperature: Double? = null,
    val maxTokens: Int? = null,
    val tags: Map<String, String> = emptyMap(),
) {
    init {
        // The default empty parts list always fails this check, so every caller must pass parts; a
        // violation throws IllegalArgumentException.
        require(parts.isNotEmpty()) {
            "AIRequest must have at least one part (system prompt alone is not a request)."
        }
        if (AICapability.StructuredJson in capability) {
            // Only this direction is checked: a jsonSchema supplied without StructuredJson is
            // accepted and kept.
            require(jsonSchema != null) {
                "StructuredJson capability requires a JsonSchema (规约 A-3)."
            }
        }
    }

    fun needs(cap: AICapability): Boolean = cap in capability
}
