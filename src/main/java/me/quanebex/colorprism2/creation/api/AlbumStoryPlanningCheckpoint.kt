/*
 * Snapshot of a resumable album-story planning flow for one photo selection and idea. The
 * constructor rejects any field combination that does not fit the stage, so every instance has
 * passed these checks. Stages add fields in order: first the project and planning operation ids,
 * then either a receipt or a failure.
 */
package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.PhotoSelectionId

data class AlbumStoryPlanningCheckpoint(
    val selectionId: PhotoSelectionId,
    val ideaId: IdeaId,
    val projectTitle: String,
    val creationSessionId: String,
    val expectedCreationSessionVersion: Long,
    val projectOperationId: ClientOperationId,
    val stage: AlbumStoryPlanningCheckpointStage,
    val projectId: ProjectId? = null,
    val planningOperationId: ClientOperationId? = null,
    val planningReceipt: CommandReceipt? = null,
    val baselineLatestJobId: JobId? = null,
    val planningFailure: CreationFailure? = null,
    val targetSceneCount: Int? = null,
) {
    init {
        if (targetSceneCount != null) {
            // When given, the scene target must be 1 to 20; 0 or 21 throws
            // IllegalArgumentException, while null skips the check.
            require(targetSceneCount in 1..20)
        }
        require(selectionId.value.isNotBlank())
        require(ideaId.value.isNotBlank())
        require(projectTitle.isNotBlank())
        require(creationSessionId.isNotBlank())
        require(expectedCreationSessionVersion > 0L)
        require(projectOperationId.value.isNotBlank())
        // Receipt and failure are never both set, because only AWAITING_PLAN takes a receipt and
        // only FAILED_AWAITING_USER_RETRY takes a failure.
        when (stage) {
            AlbumStoryPlanningCheckpointStage.AWAITING_PROJECT -> {
                require(projectId == null)
                require(planningOperationId == null)
                require(planningReceipt == null)
                require(planningFailure == null)
            }
            AlbumStoryPlanningCheckpointStage.READY_TO_SUBMIT_PLAN -> {
                requireNotNull(projectId)
                requireNotNull(planningOperationId)
                require(planningReceipt == null)
                require(planningFailure == null)
            }
            AlbumStoryPlanningCheckpointStage.AWAITING_PLAN -> {
                requireNotNull(projectId)
                requireNotNull(planningOperationId)
                requireNotNull(planningReceipt)
                require(planningFailure == null)
            }
            // A failed checkpoint still requires projectId and planningOperationId but holds no
            // receipt.
            AlbumStoryPlanningCheckpointStage.FAILED_AWAITING_USER_RETRY -> {
                requireNotNull(projectId)
                requireNotNull(planningOperationId)
                require(planningReceipt == null)
                requireNotNull(planningFailure)
            }
        }
    }
}
