/*
 * Checks chat rules on ChatViewModel, ChatInteractionState and TemplateSaveStateHolder using
 * repositories that throw on any call. A passing test therefore shows that each refusal is decided
 * locally. ChatViewModel gets a fixed client operation id and workspaces from a builder that keeps
 * the project, workspace and draft revisions equal. The planning-stream test folds events through
 * reduce without a view model. The template test opens a gate by hand, so two saves are in flight
 * at once.
 */
package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreatedTemplate
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.PendingCreationCommand
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.RecoverySummary
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.SceneTextField
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.StoryTemplatePage
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.api.TemplateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Chat rules that are settled before any request leaves the view model: the send guard, the
 * revision guards, the ordering of planning stream events and the template save guard.
 */
class ChatViewModelRulesTest {
    /**
     * Shared by the workspace builder and the actions and references, so scene and project ids
     * match across them.
     */
    private val projectId = ProjectId("project-1")
    private val sceneId = SceneId("scene-1")

    /** Every server call fails the test: these rules must hold without reaching the server. */
    private object NoServerRepository : CreationRepository {
        // error throws and has the type Nothing, which fits every return type, including the Flow
        // ones.
        override fun observeProjects(): Flow<List<ProjectSummary>> = error("no server call expected")
        override fun observeWorkspace(projectId: ProjectId): Flow<ProjectWorkspace?> = error("no server call expected")
        override suspend fun recover(): CreationResult<RecoverySummary> = error("no server call expected")
        override fun observePendingCommands(): Flow<List<PendingCreationCommand>> = error("no server call expected")
        override suspend fun refresh(projectId: ProjectId): CreationResult<ProjectWorkspace> = error("no server call expected")
        override suspend fun submit(action: CreationAction): CreationResult<CommandReceipt> = error("no server call expected")
        override suspend fun requestGenerationQuote(
            projectId: ProjectId,
            expectedRevision: Long,
        ): CreationResult<GenerationQuote> = error("no server call expected")
    }

    /**
     * Every operation the view model starts gets "operation-1", the same id the planning-stream
     * test uses.
     */
    private fun viewModel() = ChatViewModel(
        projectId = projectId,
        repository = NoServerRepository,
        clientOperationIdFactory = { ClientOperationId("operation-1") },
    )

    /**
     * One value sets the project, workspace and draft revisions: workspace(3L) has draft id
     * "revision-3" and revision 3 everywhere, with one scene at position 0 under sceneId.
     */
    private fun workspace(draftRevision: Long) = ProjectWorkspace(
        project = ProjectSummary(projectId, "旅行", draftRevision, null, ProjectDeletionStatus.ACTIVE),
        workspaceRevision = draftRevision,
        localAssetIds = emptyList(),
        activeJobs = emptyList(),
        versions = emptyList(),
        lastSyncedAtEpochMillis = null,
        draft = DraftRevision(
            id = "revision-$draftRevision",
            revision = draftRevision,
            storyDirection = "海边的一天",
            parentRevisionId = null,
            scenes = listOf(
                DraftScene(
                    id = sceneId,
                    position = 0,
                    title = "清晨",
                    description = "海面",
                    narration = "",
                    targetDurationMillis = 3000L,
                    sourceMode = SceneSourceMode.KEEP_ORIGINAL,
                    rawSourceMode = "KEEP_ORIGINAL",
                    generationMode = SceneGenerationMode.NONE,
                    rawGenerationMode = "NONE",
                    bindings = emptyList(),
                ),
            ),
        ),
    )

    @Test
    fun emptyMessageIsNotSent() = runBlocking {
        val viewModel = viewModel()
        // Whitespace only: the composer is not empty, but it holds nothing to send.
        viewModel.onComposerChanged("   ")

        // False means the send was refused: the submission state stays Idle and no optimistic
        // message is added.
        assertFalse(viewModel.sendMessage())
        assertEquals(MessageSubmissionState.Idle, viewModel.state.value.messageSubmission)
        assertEquals(emptyList<OptimisticChatMessage>(), viewModel.state.value.interaction.optimisticMessages)
    }

    @Test
    fun writesAgainstAnOlderRevisionAreRefused() = runBlocking {
        val viewModel = viewModel()
        viewModel.onWorkspace(workspace(draftRevision = 3L))

        // The workspace's draft revision becomes the revision every guard compares with.
        assertEquals(3L, viewModel.state.value.currentRevision)
        // Expected revision 2 against a current revision of 3 is refused with a conflict; submit
        // was never reached, because NoServerRepository would have thrown.
        val stale = viewModel.submitDraftRevision(
            CreationAction.CreateDraftRevision(
                projectId = projectId,
                expectedRevision = 2L,
                operations = listOf(DraftOperation.UpdateSceneText(sceneId, SceneTextField.TITLE, "黄昏")),
                clientOperationId = ClientOperationId("operation-2"),
            ),
        )
        assertEquals(CreationResult.Failure(CreationFailure.Conflict("revision_conflict", null)), stale)
        // A refused write leaves no pending mutation behind.
        assertEquals(DraftMutationState.Idle, viewModel.state.value.draftMutation)

        // A reference taken at revision 2 is dropped, so the composer keeps no reference.
        viewModel.referenceScene(sceneId, revision = 2L)
        assertNull(viewModel.state.value.composerReference)
        // Editing a scene at a stale revision opens no editor.
        viewModel.beginSceneEdit(workspace(3L).draft!!.scenes.single(), revision = 2L)
        assertNull(viewModel.state.value.sceneEdit)

        // The same call at the current revision 3 is accepted, which shows that only the revision
        // decides.
        viewModel.referenceScene(sceneId, revision = 3L)
        assertEquals(MessageReference.Scene(sceneId, 3L), viewModel.state.value.composerReference)
    }

    @Test
    fun planningStreamAppliesOnlyNewerEventsUntilSettled() {
        val operation = ClientOperationId("operation-1")
        // Starts with the user's optimistic message for the operation; each reduce returns a new
        // state that the next call builds on.
        var interaction = ChatInteractionState()
            .addOptimisticMessage(operation, "换个节奏", emptyList())
            .reduce(PlanningStreamEvent.TextDelta(operation, 2L, "好的", validated = true))
            // A repeated or older sequence number and unvalidated text are dropped.
            .reduce(PlanningStreamEvent.TextDelta(operation, 2L, "重复", validated = true))
            .reduce(PlanningStreamEvent.TextDelta(operation, 1L, "旧的", validated = true))
            .reduce(PlanningStreamEvent.TextDelta(operation, 3L, "内部", validated = false))
        // Only the first delta's text is present: sequence 2 again, sequence 1 and the unvalidated
        // sequence 3 each left it unchanged.
        assertEquals("好的", interaction.assistantPending?.text)

        interaction = interaction
            .reduce(PlanningStreamEvent.Completed(operation, 4L, workspaceRevision = 5L))
            .reduce(PlanningStreamEvent.TextDelta(operation, 5L, "迟到", validated = true))
        assertNull(interaction.assistantPending)
        assertEquals(5L, interaction.awaitingWorkspaceRevision)
        // Completion also marks the optimistic message as delivered.
        assertEquals(OptimisticDelivery.SENT, interaction.optimisticMessages.single().delivery)
    }

    /** A second tap on 保存 while the first save runs sends nothing, so only one template is made. */
    @Test
    fun aSecondTemplateSaveWhileOneRunsIsRefused() = runBlocking {
        // Holds the first create suspended until the test opens it.
        val gate = CompletableDeferred<Unit>()
        // Records each operation id that reached create, so its size counts the requests that were
        // sent.
        val sent = mutableListOf<ClientOperationId>()
        val templates = object : TemplateRepository {
            override suspend fun list(cursor: String?, limit: Int): CreationResult<StoryTemplatePage> = error("no server call expected")
            override suspend fun get(templateId: String): CreationResult<StoryTemplate> = error("no server call expected")
            override suspend fun create(
                sourceProjectId: ProjectId,
                structure: String,
                rhythm: String,
                mediaRequirements: List<String>,
                clientOperationId: ClientOperationId,
            ): CreationResult<CreatedTemplate> {
                // Recorded before waiting, so a second call is counted even while the first is
                // still held.
                sent += clientOperationId
                gate.await()
                // The id follows the call count; with one call it is "template-1".
                return CreationResult.Success(CreatedTemplate(TemplateId("template-${sent.size}"), "1"))
            }
            override suspend fun createProject(
                templateId: String,
                creationSessionId: String,
                expectedCreationSessionVersion: Long,
                title: String,
                removedRequirementIndexes: List<Int>,
                clientOperationId: ClientOperationId,
            ): CreationResult<ProjectId> = error("no server call expected")
        }
        val holder = TemplateSaveStateHolder(templates)
        val input = TemplateSaveInput(projectId.value, "三镜", "慢", listOf("海面"))

        // Both saves start on runBlocking's single thread and run only when the test coroutine
        // suspends.
        val first = async { holder.save(input) }
        val second = async { holder.save(input) }
        // Lets both saves run while the gate is still closed: the first waits at the gate and the
        // second finds a save already running. Without this step the gate would already be open
        // and the two saves would never overlap.
        yield()
        gate.complete(Unit)
        assertEquals(CreatedTemplate(TemplateId("template-1"), "1"), first.await())
        // The refused save gives null rather than a failure result.
        assertNull(second.await())
        assertEquals(1, sent.size)
    }
}
