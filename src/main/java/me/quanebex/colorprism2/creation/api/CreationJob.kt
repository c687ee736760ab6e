/*
 * Holds an immutable snapshot of one creation job, with optional failure, review and preview
 * details that default to empty or null. It derives from kind, status and allowedActions whether
 * the job may be acted on.
 */
package me.quanebex.colorprism2.creation.api

data class CreationJob(
    val id: JobId,
    val projectId: ProjectId?,
    val status: CreationJobStatus,
    val stage: String?,
    val failureCode: String?,
    val kind: CreationJobKind = CreationJobKind.UNKNOWN,
    val rawKind: String = "unknown",
    val rawStatus: String = status.name.lowercase(),
    val allowedActions: Set<CreationJobAction> = emptySet(),
    val sceneExecutions: List<SceneExecution> = emptyList(),
    val retryOfJobId: JobId? = null,
    val providerSubmissionState: String? = null,
    val manualReviewRequired: Boolean = false,
    val sourceMessageId: MessageId? = null,
    val diagnosticId: String? = null,
    val failureStage: String? = null,
    val violationCode: String? = null,
    val failureFieldPath: String? = null,
    val repairAttempted: Boolean? = null,
    val repairSucceeded: Boolean? = null,
    val failureRetryable: Boolean = false,
    val previewContext: PreviewJobContext? = null,
    val failureRootCauseCode: String? = null
) {
    /**
     * Kind defaults to UNKNOWN, so a job built without a kind is read-only.
     */
    val isReadOnly: Boolean
        get() = kind == CreationJobKind.UNKNOWN || status == CreationJobStatus.UNKNOWN

    /**
     * This is false with the default empty allowedActions, and false for any read-only job even
     * when CANCEL is listed.
     */
    val canCancel: Boolean
        get() = !isReadOnly && CreationJobAction.CANCEL in allowedActions
}
