package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.photo.api.LocalAssetId

internal object CreationCacheCodec {
    /**
     * Stamped into every payload through the cacheSchemaVersion default, so cached data records
     * which layout wrote it.
     */
    private const val SchemaVersion = 1

    // Cached form of a project workspace; converts back to the domain model.
    @Serializable
    private data class WorkspacePayload(
        val cacheSchemaVersion: Int = SchemaVersion,
        val project: ProjectPayload,
        val workspaceRevision: Long,
        val localAssetIds: List<String>,
        val activeJobs: List<JobPayload>,
        val versions: List<VersionPayload>,
        val lastSyncedAtEpochMillis: Long?,
        val syncToken: String?,
        val messages: List<MessagePayload> = emptyList(),
        val draft: DraftPayload? = null,
        val assets: List<AssetPayload> = emptyList(),
        val pendingProposals: List<ProposalPayload> = emptyList(),
        val latestStoryPlanJob: JobPayload? = null,
        val revisions: List<DraftPayload> = emptyList(),
    ) {
        /**
         * Fields added with defaults let payloads that lack them still decode, with empty lists
         * and null draft or job. Those nulls pass through unchanged, list order is kept, and raw
         * ids are wrapped as LocalAssetId.
         */
        fun toDomain(): ProjectWorkspace = ProjectWorkspace(
            summary = project.toDomain(),
            workspaceRevision = workspaceRevision,
            localAssetIds = localAssetIds.map(::LocalAssetId),
            activeJobs = activeJobs.map(JobPayload::toDomain),
            versions = versions.map(VersionPayload::toDomain),
            lastSyncedAtEpochMillis = lastSyncedAtEpochMillis,
            syncToken = syncToken,
            messages = messages.map { it.toDomain() },
            draft = draft?.toDomain(),
            assets = assets.map { it.toDomain() },
            pendingProposals = pendingProposals.map { it.toDomain() },
            latestStoryPlanJob = latestStoryPlanJob?.toDomain(),
            revisions = revisions.map { it.toDomain() },
        )
    }
}
