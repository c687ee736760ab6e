/*
 * Holds the whole state of the chat feature in one data class: the loaded project workspace, the
 * message composer's draft and reference, the progress of submission, generation, proposal
 * decisions, edits and refreshes, the jobs being canceled or recoverable, and the latest failures.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneId

/**
 * Every property is a val, so a state change means building a new instance, such as with the
 * generated copy; only projectId and currentRevision lack defaults, so a fresh state starts with
 * no workspace, an empty composer, Idle or NONE statuses, unconfigured capability and no failures.
 */
data class ChatUiState(
    val projectId: ProjectId,
    val workspace: ProjectWorkspace? = null,
    val currentRevision: Long,
    val composerText: String = "",
    val composerReference: MessageReference? = null,
    val composerAssetIds: List<ProjectAssetId> = emptyList(),
    val composerReferenceStatus: ComposerReferenceStatus = ComposerReferenceStatus.NONE,
    val allowAgentOverrideUserEdits: Boolean = false,
    val messageSubmission: MessageSubmissionState = MessageSubmissionState.Idle,
    val generation: GenerationUiState = GenerationUiState.Idle,
    val capabilityState: ChatCapabilityState = ChatCapabilityState.Unconfigured,
    val proposalDecision: ProposalDecisionState = ProposalDecisionState.Idle,
    val cancelingJobIds: Set<JobId> = emptySet(),
    val recoverableSceneIds: Map<JobId, Set<SceneId>> = emptyMap(),
    val sceneAssetEdit: SceneAssetEditState? = null,
    val sceneEdit: SceneEditState? = null,
    val draftMutation: DraftMutationState = DraftMutationState.Idle,
    val planningRefresh: PlanningRefreshState = PlanningRefreshState.Idle,
    val interaction: ChatInteractionState = ChatInteractionState(),
    val changedSceneIds: Set<SceneId> = emptySet(),
    val undoTargetRevisionId: String? = null,
    val workspaceSyncFailure: CreationFailure? = null,
    val jobActionFailure: CreationFailure? = null,
)
