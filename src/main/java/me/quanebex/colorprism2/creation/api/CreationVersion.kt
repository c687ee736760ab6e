/*
 * Holds metadata for one project version; kind and outputSettings fall back to defaults when
 * omitted.
 */
package me.quanebex.colorprism2.creation.api

data class CreationVersion(
    val id: VersionId,
    val projectId: ProjectId,
    val sourceJobId: JobId?,
    val sha256: String,
    val durationMs: Long,
    val kind: String = "story_video",
    val sourceVersionId: VersionId? = null,
    val outputSettings: OutputSettingsRequest = OutputSettingsDefaults.defaultRequest(),
)
