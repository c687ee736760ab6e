package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.ProjectId

/**
 * Defaults on the payload fields let entries without those fields still decode. When rawStatus is
 * absent it is derived from status, so "RUNNING" gives "running".
 */
internal object CreationCacheCodec {
    // Cached form of a creation job; unknown enum names fall back when mapped to the domain model.
    @Serializable
    private data class JobPayload(
        val id: String,
        val projectId: String?,
        val status: String,
        val stage: String?,
        val failureCode: String?,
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
        /** 可选字段：旧缓存文件缺失时回退 null。*/
        val failureRootCauseCode: String? = null,
    ) {
        /**
         * valueOf is case-sensitive and throws on unknown names, so each enum is read inside
         * runCatching. A status of "running" or one added later becomes UNKNOWN instead of failing
         * the whole cache read. Unknown action names are dropped, and duplicates collapse in the
         * set. The raw strings stay untouched, so the original names survive.
         */
        fun toDomain(): CreationJob = CreationJob(
            id = JobId(id),
            projectId = projectId?.let(::ProjectId),
            status = runCatching { CreationJobStatus.valueOf(status) }.getOrDefault(CreationJobStatus.UNKNOWN),
            stage = stage,
            failureCode = failureCode,
            kind = runCatching { CreationJobKind.valueOf(kind) }.getOrDefault(CreationJobKind.UNKNOWN),
            rawKind = rawKind,
            rawStatus = rawStatus,
            allowedActions = allowedActions.mapNotNull { action -> runCatching { CreationJobAction.valueOf(action) }.getOrNull() }.toSet(),
            sceneExecutions = sceneExecutions.map(SceneExecutionPayload::toDomain),
            retryOfJobId = retryOfJobId?.let(::JobId),
            providerSubmissionState = providerSubmissionState,
            manualReviewRequired = manualReviewRequired,
            sourceMessageId = sourceMessageId?.let(::MessageId),
            diagnosticId = diagnosticId,
            failureStage = failureStage,
            violationCode = violationCode,
            failureFieldPath = failureFieldPath,
            repairAttempted = repairAttempted,
            repairSucceeded = repairSucceeded,
            failureRetryable = failureRetryable,
            previewContext = previewContext?.toDomain(),
            failureRootCauseCode = failureRootCauseCode,
        )
    }
}
