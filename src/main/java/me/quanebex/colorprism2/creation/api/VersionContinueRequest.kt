/*
 * Bundles the project, version, expected revision and client operation ID for continueFromVersion.
 */
package me.quanebex.colorprism2.creation.api

data class VersionContinueRequest(
    val projectId: ProjectId,
    val versionId: VersionId,
    val expectedRevision: Long,
    val clientOperationId: ClientOperationId,
)
