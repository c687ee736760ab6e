package me.quanebex.colorprism2.ai.provider

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.ai.AICapability

@Serializable
data class Model(
    val modelId: String = "",
    val displayName: String = "",
    val type: ModelType = ModelType.CHAT,
    val inputModalities: List<Modality> = listOf(Modality.TEXT),
    val outputModalities: List<Modality> = listOf(Modality.TEXT),
    val abilities: List<ModelAbility> = emptyList(),
    val providerId: String = "",
)

/**
 * Chat and CheapFast are added for every model, even IMAGE or EMBEDDING types, as the registry's
 * status reports them; the other capabilities come only from input modalities, type and abilities.
 */
fun Model.toCapabilities(): Set<AICapability> {
    return buildSet {
        add(AICapability.Chat)
        add(AICapability.CheapFast)
        if (Modality.IMAGE in inputModalities) add(AICapability.Vision)
        if (type == ModelType.CHAT) add(AICapability.StructuredJson)
        if (ModelAbility.TOOL in abilities) add(AICapability.ToolUse)
    }
}
