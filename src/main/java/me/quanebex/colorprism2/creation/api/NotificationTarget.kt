package me.quanebex.colorprism2.creation.api

/** Project, job and version target of one notification. */
data class NotificationTarget(
    val projectId: ProjectId,
    val jobId: JobId?,
    val versionId: VersionId?,
)
