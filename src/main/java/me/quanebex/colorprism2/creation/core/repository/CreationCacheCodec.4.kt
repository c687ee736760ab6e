package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import me.quanebex.colorprism2.creation.api.DraftRevision

object CreationCacheCodec {
    /**
     * Only outputSettings and creativeBlueprint default to null, so older cached drafts lacking
     * them still decode. Any other missing field fails decoding.
     */
    @Serializable
    private data class DraftPayload(
        val id: String,
        val revision: Long,
        val storyDirection: String,
        val parentRevisionId: String?,
        val outputSettings: JsonObject? = null,
        val scenes: List<ScenePayload>,
        val creativeBlueprint: JsonObject? = null,
    ) {
        /**
         * Scene order is kept. The raw JSON objects go to their own codecs instead of being
         * decoded here.
         */
        fun toDomain(): DraftRevision = DraftRevision(
            id = id,
            revision = revision,
            storyDirection = storyDirection,
            parentRevisionId = parentRevisionId,
            scenes = scenes.map { it.toDomain() },
            outputSettings = OutputSettingsJsonCodec.decode(outputSettings),
            creativeBlueprint = CreativeBlueprintJsonCodec.decodeBlueprint(creativeBlueprint),
        )
    }

    /**
     * Defaults let cached JSON without newer fields still decode. rawStatus falls back to the
     * lowercased status, so a cached "RUNNING" with no rawStatus reads back as "running".
     */
    @Serializable
    private class JobPayload(
        val id: String,
        val projectId: String,
        val status: String,
        val stage: String,
        val failureCode: String,
        val kind: String = "UNKNOWN",
        val rawKind: String = "unknown",
        val rawStatus: String = status.lowercase(),
        val allowedActions: List<String> = emptyList(),
        val sceneExecutions: List<SceneExecutionPayload> = emptyList(),
        val retryOfJobId: String? = null,
        val providerSubmissionState: String? = null,
        val manualReviewRequired: Boolean = false,
        val sourceMessageId: String? = null,
        val diagnosticId: String? = null,
        val failureStage: String? = null,
        val violationCode: String? = null,
        val failureFieldPath: String? = null,
        val repairAttempted: Boolean? = null,
        val repairSucceeded: Boolean? = null,
        val failureRetryable: Boolean = false,
        val previewContext: PreviewContextPayload? = null,
        val failureRootCauseCode: String? = null,
    )
}
