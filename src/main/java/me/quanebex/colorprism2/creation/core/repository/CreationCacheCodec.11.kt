package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneId

object CreationCacheCodec {
    /**
     * When a cached entry has no rawStatus key, it defaults to the lowercased status, so "FAILED"
     * decodes with rawStatus "failed". The optional fields decode as null when absent, but a
     * missing sceneId or status fails decoding.
     */
    @Serializable
    private data class SceneExecutionPayload(
        val sceneId: String,
        val status: String,
        val rawStatus: String = status.lowercase(),
        val artifactId: String? = null,
        val errorCode: String? = null,
        val sourceSceneId: String? = null,
        val batchIndex: Int? = null,
        val batchCount: Int? = null,
    ) {
        // Unrecognised status names fall back to UNKNOWN; the original text stays in rawStatus.
        fun toDomain(): SceneExecution = SceneExecution(
            sceneId = SceneId(sceneId),
            status = runCatching { SceneExecutionStatus.valueOf(status) }
                .getOrDefault(SceneExecutionStatus.UNKNOWN),
            rawStatus = rawStatus,
            artifactId = artifactId,
            errorCode = errorCode,
            sourceSceneId = sourceSceneId?.let(::SceneId),
            batchIndex = batchIndex,
            batchCount = batchCount,
        )
    }

    /**
     * Modes are kept as plain strings next to their raw copies, so an unrecognised name still
     * decodes. Keys for the nullable fields and userLockedFields may be absent; every other field
     * is required, and repeated locked-field names collapse into one.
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
