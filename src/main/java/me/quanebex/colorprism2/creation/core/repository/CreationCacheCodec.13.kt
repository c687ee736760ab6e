package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

object CreationCacheCodec {
    /**
     * Fields with defaults may be absent from cached JSON and decode as null or empty. Fields
     * without defaults are required, so decoding fails when one is missing.
     */
    @Serializable
    private data class ScenePayload(
        val id: String,
        val position: Int,
        val title: String,
        val description: String,
        val narration: String,
        val targetDurationMillis: Long,
        val sourceMode: String,
        val rawSourceMode: String,
        val generationMode: String,
        val rawGenerationMode: String,
        val bindings: List<BindingPayload>,
        val providerInputMode: String? = null,
        val rawProviderInputMode: String? = null,
        val motionPrompt: String? = null,
        val previewAdoptionId: String? = null,
        val selectedStillCandidateId: String? = null,
        val selectedClipCandidateId: String? = null,
        val directorIntent: JsonObject? = null,
        val userLockedFields: Set<String> = emptySet(),
    )
}
