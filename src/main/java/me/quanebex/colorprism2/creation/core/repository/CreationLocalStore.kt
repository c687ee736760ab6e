/*
 * Declares the local store for creation data. Reads are Flows of projects, workspaces, pending
 * commands and per-operation states. Writes are suspend calls that replace projects, merge a
 * workspace, and enqueue a frozen HTTP command. The operation observers have defaults, so an
 * implementation overrides only the states it actually tracks.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import me.quanebex.colorprism2.creation.api.CreationSessionOperationState
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.GenerationSubmissionOperationState
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.PreviewAdoptionOperationState
import me.quanebex.colorprism2.creation.api.PreviewSubmissionOperationState
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand

interface CreationLocalStore {
    fun observeProjects(): Flow<List<ProjectSummary>>
    fun observeWorkspace(projectId: String): Flow<ProjectWorkspace?>
    /**
     * flowOf(null) emits a single null and completes. Without an override, a collector only ever
     * sees "no state" and gets no updates.
     */
    fun observeSessionCreation(clientOperationId: String): Flow<CreationSessionOperationState?> = flowOf(null)
    fun observeProjectCreation(clientOperationId: String): Flow<ProjectCreationOperationState?> = flowOf(null)
    /**
     * The "Latest" observers are keyed by project id rather than by client operation id.
     */
    fun observeLatestGenerationSubmission(projectId: String): Flow<GenerationSubmissionOperationState?> = flowOf(null)
    fun observePreviewSubmission(clientOperationId: String): Flow<PreviewSubmissionOperationState?> = flowOf(null)
    fun observePreviewAdoption(clientOperationId: String): Flow<PreviewAdoptionOperationState?> = flowOf(null)
    fun observeDraftRevision(clientOperationId: String): Flow<DraftRevisionSubmissionState?> = flowOf(null)
    fun observeLatestDraftRevision(projectId: String): Flow<DraftRevisionSubmissionState?> = flowOf(null)
    fun observePendingCommands(): Flow<List<PendingCreationCommand>>

    suspend fun replaceProjects(projects: List<ProjectSummary>)
    suspend fun mergeWorkspace(workspace: ProjectWorkspace): ProjectWorkspace
    /**
     * The caller supplies the time, so the store never reads a clock here. The outcome comes back
     * as Inserted, Existing or Conflict.
     */
    suspend fun enqueue(command: FrozenHttpCommand, nowEpochMillis: Long): CommandEnqueueResult
    suspend fun recoverableCommandIds(): List<String>
}
