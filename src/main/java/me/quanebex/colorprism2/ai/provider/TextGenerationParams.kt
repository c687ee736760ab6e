/*
 * Holds the options for one text generation request; only modelId is required, and every other
 * field defaults to null or an empty map.
 */
package me.quanebex.colorprism2.ai.provider

data class TextGenerationParams(
    val modelId: String,
    val temperature: Float? = null,
    val topP: Float? = null,
    val maxTokens: Int? = null,
    val reasoningLevel: String? = null,
    val customHeaders: Map<String, String> = emptyMap(),
    val customBody: Map<String, String> = emptyMap(),
)
