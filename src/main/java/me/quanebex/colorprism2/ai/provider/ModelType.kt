/*
 * Kinds of model, serialized lowercase; only CHAT gains StructuredJson in toCapabilities.
 */
package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModelType {
    @SerialName("chat")
    CHAT,
    @SerialName("image")
    IMAGE,
    @SerialName("embedding")
    EMBEDDING,
}
