/*
 * Carries the project, the source version and a DraftRevision back from continueFromVersion.
 */
package me.quanebex.colorprism2.creation.api

data class VersionContinueResult(
    val projectId: ProjectId,
    val sourceVersionId: VersionId,
    val revision: DraftRevision,
)
