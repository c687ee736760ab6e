package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode

/**
 * Maps cached JSON payloads to domain scenes.
 */
object CreationCacheCodec {

    /**
     * Fields after bindings have defaults, so JSON without those keys still decodes to null or an
     * empty set.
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
        val userLockedFields: Set<String> = emptySet()
    ) {
        /**
         * Unrecognised enum names decode as UNKNOWN instead of throwing, and the raw strings are
         * kept beside them. rawProviderInputMode takes the stored raw value, then
         * providerInputMode, then the I2V_FIRST_FRAME wire value, but only when generationMode is
         * exactly "IMAGE_TO_VIDEO". Otherwise it stays null.
         */
        fun toDomain(): DraftScene = DraftScene(
            id = SceneId(id),
            position = position,
            title = title,
            description = description,
            narration = narration,
            targetDurationMillis = targetDurationMillis,
            sourceMode = runCatching { SceneSourceMode.valueOf(sourceMode) }
                .getOrDefault(SceneSourceMode.UNKNOWN),
            rawSourceMode = rawSourceMode,
            generationMode = runCatching { SceneGenerationMode.valueOf(generationMode) }
                .getOrDefault(SceneGenerationMode.UNKNOWN),
            rawGenerationMode = rawGenerationMode,
            bindings = bindings.map { it.toDomain() },
            providerInputMode = providerInputMode.toSceneProviderInputMode(generationMode),
            rawProviderInputMode = rawProviderInputMode ?: providerInputMode
                ?: SceneProviderInputMode.I2V_FIRST_FRAME.wireValue.takeIf { generationMode == "IMAGE_TO_VIDEO" },
            motionPrompt = motionPrompt,
            previewAdoptionId = previewAdoptionId,
            selectedStillCandidateId = selectedStillCandidateId,
            selectedClipCandidateId = selectedClipCandidateId,
            directorIntent = CreativeBlueprintJsonCodec.decodeDirectorIntent(directorIntent),
            userLockedFields = userLockedFields
        )
    }

}
