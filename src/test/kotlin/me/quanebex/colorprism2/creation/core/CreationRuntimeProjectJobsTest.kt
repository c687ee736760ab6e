/*
 * Drives project work through the harness runtime. Actions are submitted to runtime.repository,
 * and their outcomes appear later on per-operation flows once the enqueued work runs. Each action
 * carries a fresh ClientOperationId, which is also the key for observing that action's state.
 * createProject and planStoryboard are the shared steps: each submits an action, runs or awaits
 * the work, and reads back the result. The tests build on the project id and planned workspace
 * these steps return.
 */
package me.quanebex.colorprism2.creation.core

import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.PlanningEventKind
import me.quanebex.colorprism2.creation.api.ProjectCreationOperationState
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Projects through the runtime: creation through the outbox, workspace, planning, draft revisions. */
@RunWith(RobolectricTestRunner::class)
class CreationRuntimeProjectJobsTest : CreationRuntimeHarness() {
    /**
     * A new random id for each action, so no two submissions share an observed state.
     */
    private fun operationId() = ClientOperationId(UUID.randomUUID().toString())

    private suspend fun createProject(title: String): ProjectId {
        val operation = operationId()
        runtime.repository.submit(CreationAction.CreateProject(title, ProjectOrigin.HOME_IDEA, null, operation)).value()
        // awaitWith runs enqueued work until the creation flow reports Created; the safe cast
        // gives null for any other state, so polling continues.
        val created = awaitWith {
            runtime.repository.observeProjectCreation(operation).first() as? ProjectCreationOperationState.Created
        }
        return created.projectId
    }

    private suspend fun planStoryboard(projectId: ProjectId, text: String): ProjectWorkspace {
        val workspace = runtime.repository.refresh(projectId).value()
        val operation = operationId()
        // The expected revision is the draft's current revision, or 0 for a project that has no
        // draft yet.
        runtime.repository.submit(
            CreationAction.SendMessage(projectId, text, expectedRevision = workspace.draft?.revision ?: 0, clientOperationId = operation),
        ).value()
        // The planning work runs before the event flow is collected; toList returns only once that
        // flow completes, within the harness timeout.
        runEnqueuedWork()
        val events = withTimeout(TIMEOUT_MILLIS) {
            runtime.repository.observePlanningEvents(projectId, operation).toList()
        }
        assertEquals(PlanningEventKind.COMPLETED, events.last().kind)
        // The refresh is repeated until the draft has at least one scene, and that workspace is
        // returned.
        return awaitWith { runtime.repository.refresh(projectId).value().takeIf { it.draft?.scenes?.isNotEmpty() == true } }
    }

    @Test
    fun createdProjectArrivesThroughTheOutboxAndTheWorkspaceRefreshes() = runBlocking {
        val projectId = createProject("海边的周末")
        // The creations list refreshes the projects, then reads them from the cache.
        runtime.repository.refreshProjects().value()
        // first() takes the cache's current list, which must contain the project after the
        // refresh.
        val listed = runtime.repository.observeProjects().first().first { it.id == projectId }
        assertEquals("海边的周末", listed.title)
        val workspace = runtime.repository.refresh(projectId).value()
        assertEquals(projectId, workspace.project.id)
        assertEquals(projectId, runtime.repository.observeWorkspace(projectId).first()?.project?.id)
    }

    @Test
    fun messageIsPlannedIntoAStoryboardThatADraftRevisionEdits() = runBlocking {
        val projectId = createProject("城市夜景")
        val planned = planStoryboard(projectId, "夜晚的街道，霓虹灯，雨后的倒影")
        assertTrue(planned.messages.isNotEmpty())
        val draft = planned.draft!!
        val scene = draft.scenes.first()
        val operation = operationId()
        runtime.repository.submit(
            CreationAction.CreateDraftRevision(projectId, draft.revision, listOf(DraftOperation.SetSceneDuration(scene.id, 4_000)), operation),
        ).value()
        // Applied carries the revision the server assigned, and the refreshed draft must match it.
        val applied = awaitWith {
            runtime.repository.observeDraftRevision(operation).first() as? DraftRevisionSubmissionState.Applied
        }
        val edited = runtime.repository.refresh(projectId).value().draft!!
        assertEquals(applied.appliedRevision, edited.revision)
        assertEquals(4_000, edited.scenes.first { it.id == scene.id }.targetDurationMillis)

        // The same revision again is stale now: the server's 409 fails the command as a conflict.
        val stale = operationId()
        // draft.revision is still the revision from before the edit, so this submission targets an
        // outdated draft.
        runtime.repository.submit(
            CreationAction.CreateDraftRevision(projectId, draft.revision, listOf(DraftOperation.SetSceneDuration(scene.id, 5_000)), stale),
        ).value()
        // The submit call itself succeeds; the conflict appears only as a Failed state on the
        // observed revision.
        val failed = awaitWith {
            runtime.repository.observeDraftRevision(stale).first() as? DraftRevisionSubmissionState.Failed
        }
        assertTrue(failed.reason is CreationFailure.Conflict)
    }

    @Test
    fun plannedStoryboardIsSavedAsATemplateAndListed() = runBlocking {
        val projectId = createProject("生日聚会")
        planStoryboard(projectId, "蛋糕上的蜡烛，朋友们的笑脸")
        // The project is planned before a template is made from it; the listing must return the
        // rhythm and media requirements exactly as given.
        val created = runtime.templateRepository.create(projectId, "开场-高潮-收尾", "轻快", listOf("一张合影"), operationId()).value()
        val listed = runtime.templateRepository.list().value().items.first { it.id == created.templateId }
        assertEquals(listOf("一张合影"), listed.mediaRequirements)
        assertEquals("轻快", listed.rhythm)
    }
}
