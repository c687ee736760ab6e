package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionId

internal object CreationCacheCodec {
    /**
     * Fields with defaults may be absent from cached JSON: a missing kind decodes as
     * "story_video", and missing source version or output settings as null.
     */
    @Serializable
    private data class VersionPayload(
        val id: String,
        val projectId: String,
        val sourceJobId: String?,
        val sha256: String,
        val durationMs: Long,
        val kind: String = "story_video",
        val sourceVersionId: String? = null,
        val outputSettings: JsonObject? = null,
    ) {
        /**
         * Null ids stay null rather than being wrapped; output settings always pass through
         * OutputSettingsJsonCodec, even when null.
         */
        fun toDomain(): CreationVersion = CreationVersion(
            id = VersionId(id),
            projectId = ProjectId(projectId),
            sourceJobId = sourceJobId?.let(::JobId),
            sha256 = sha256,
            durationMs = durationMs,
            kind = kind,
            sourceVersionId = sourceVersionId?.let(::VersionId),
            outputSettings = OutputSettingsJsonCodec.decode(outputSettings),
        )
    }

    /**
     * A payload without cacheSchemaVersion reads as schema 1, and missing defaulted lists decode
     * as empty.
     */
    @Serializable
    private data class WorkspacePayload(
        val cacheSchemaVersion: Int = 1,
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
    )
}
