package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.LocalAssetId

/**
 * Product session state of a creation project.
 *
 * @property project Current project summary.
 * @property workspaceRevision Revision of this workspace state.
 * @property localAssetIds Local asset ids available to the asset pipeline.
 * @property activeJobs Jobs to show after open/resume.
 * @property versions Current product versions.
 * @property lastSyncedAtEpochMillis Most recent synchronization timestamp.
 * @property syncToken Opaque sync cursor, if any.
 * @property messages Product conversation/control messages.
 * @property draft Current draft summary, if any.
 * @property assets Session assets.
 * @property pendingProposals Pending drafts or proposals to resume.
 * @property latestStoryPlanJob Latest story-plan job, if any.
 * @property revisions Draft revisions for the history panel.
 */
data class ProjectWorkspace(
    val project: ProjectSummary,
    val workspaceRevision: Long,
    val localAssetIds: List<LocalAssetId>,
    val activeJobs: List<CreationJob>,
    val versions: List<CreationVersion>,
    val lastSyncedAtEpochMillis: Long?,
    val syncToken: String? = null,
    val messages: List<WorkspaceMessage> = emptyList(),
    val draft: DraftRevision? = null,
    val assets: List<ProjectAsset> = emptyList(),
    val pendingProposals: List<PendingProposal> = emptyList(),
    val latestStoryPlanJob: CreationJob? = null,
    val revisions: List<DraftRevision> = emptyList(),
)
