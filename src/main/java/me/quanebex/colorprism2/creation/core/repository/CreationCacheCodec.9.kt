package me.quanebex.colorprism2.creation.core.repository

import kotlinx.serialization.Serializable
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.VersionId

internal object CreationCacheCodec {
    // One cached project record; converts into a domain ProjectSummary.
    @Serializable
    private data class ProjectPayload(
        val id: String,
        val title: String,
        val currentRevision: Long,
        val selectedVersionId: String?,
        val deletionStatus: String,
        val rawDeletionStatus: String = deletionStatus.lowercase(),
        val origin: String? = null,
        val originId: String? = null,
        val updatedAt: String? = null,
    ) {
        /**
         * An origin name matching no ProjectOrigin entry becomes null, like a missing one. A
         * record without rawDeletionStatus gets deletionStatus lowercased.
         */
        fun toDomain(): ProjectSummary = ProjectSummary(
            id = ProjectId(id),
            title = title,
            currentRevision = currentRevision,
            selectedVersionId = selectedVersionId?.let(::VersionId),
            deletionStatus = ProjectDeletionStatus.entries.firstOrNull {
                // Exact, case-sensitive name match. A status matching no entry decodes to UNKNOWN
                // instead of failing, so such records still load.
                it.name == deletionStatus
            } ?: ProjectDeletionStatus.UNKNOWN,
            rawDeletionStatus = rawDeletionStatus,
            origin = origin?.let { value -> ProjectOrigin.entries.firstOrNull { it.name == value } },
            originId = originId,
            updatedAt = updatedAt,
        )
    }
}
