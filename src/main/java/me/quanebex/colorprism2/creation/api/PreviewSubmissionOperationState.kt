/*
 * Describes a preview submission as one of three states, each carrying the client operation id; a
 * when over the sealed interface must handle all three.
 */
package me.quanebex.colorprism2.creation.api

sealed interface PreviewSubmissionOperationState {
    val clientOperationId: ClientOperationId

    data class Pending(
        override val clientOperationId: ClientOperationId,
        val commandId: CreationCommandId,
        val status: LocalCommandStatus,
    ) : PreviewSubmissionOperationState

    /**
     * Only this state holds the resulting project, job, preview, scene and revision ids.
     */
    data class Submitted(
        override val clientOperationId: ClientOperationId,
        val projectId: ProjectId,
        val jobId: JobId,
        val previewId: String,
        val sceneId: SceneId,
        val revisionId: String,
    ) : PreviewSubmissionOperationState

    data class Failed(
        override val clientOperationId: ClientOperationId,
        val reason: CreationFailure,
    ) : PreviewSubmissionOperationState
}
