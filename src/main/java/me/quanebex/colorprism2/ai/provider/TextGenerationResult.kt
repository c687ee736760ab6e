/*
 * Holds one generated reply, with its id and model id, plus an optional finish reason and token
 * usage.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.ai.Usage
import me.quanebex.colorprism2.ai.ui.UIMessage

/**
 * The UIMessage and Usage fields need kotlinx serializers for this annotation to compile.
 */
@Serializable
data class TextGenerationResult(
    val id: String,
    val modelId: String,
    val message: UIMessage,
    val finishReason: String? = null,
    val usage: Usage? = null,
)
