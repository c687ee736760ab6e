package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable

object CreationCacheCodec {
    /**
     * Every field after failureCode has a default, so cached JSON without those keys still decodes
     * with the default. id and status are non-null with no default, so a payload missing either
     * fails to decode.
     */
    @Serializable
    private data class JobPayload(
        val id: String,
        val projectId: String?,
        val status: String,
        val stage: String?,
        val failureCode: String?,
        val kind: String = "",
        val rawKind: String = "",
        val rawStatus: String = "",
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
