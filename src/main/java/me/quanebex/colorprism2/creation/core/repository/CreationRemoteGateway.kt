/*
 * Declares the remote side of creation. Project listings, workspaces and generation quotes are all
 * returned inside RemoteCreationResult, so a failure is a value the caller inspects.
 */
package me.quanebex.colorprism2.creation.core.repository

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace

interface CreationRemoteGateway {
    suspend fun fetchProjects(): RemoteCreationResult<List<ProjectSummary>>
    suspend fun fetchWorkspace(projectId: ProjectId): RemoteCreationResult<ProjectWorkspace>
    /**
     * By default this makes no request and reports Offline. A gateway that does not override it
     * can never produce a quote.
     */
    suspend fun createGenerationQuote(
        projectId: ProjectId,
        expectedRevision: Long,
    ): RemoteCreationResult<GenerationQuote> = RemoteCreationResult.Failure(CreationFailure.Offline)
}
