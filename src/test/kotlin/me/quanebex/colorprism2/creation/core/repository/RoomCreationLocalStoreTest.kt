/*
 * Exercises RoomCreationLocalStore over an in-memory Room outbox database. It checks three things:
 * enqueue is idempotent for one client operation id, a draft revision's state follows a real
 * OutboxCommandProcessor run against a loopback server, and workspace and project-list caching
 * follow revision order. A CreationCommandEncoder with counter-driven factories makes command ids
 * predictable. JUnit builds a fresh instance for each test, so the counter restarts and a test's
 * first encoded command is always cmd-1. tearDown closes any server a test started, then the
 * database.
 */
package me.quanebex.colorprism2.creation.core.repository

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftRevisionSubmissionState
import me.quanebex.colorprism2.creation.api.LocalCommandStatus
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneTextField
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.outbox.CreationOutboxDatabase
import me.quanebex.colorprism2.creation.core.outbox.RoomCreationOutbox
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock
import me.quanebex.colorprism2.creation.core.work.OutboxCommandProcessor
import me.quanebex.colorprism2.creation.core.work.WorkerIdFactory
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomCreationLocalStoreTest {
    private val now = 1_000_000L
    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(),
        CreationOutboxDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val store = RoomCreationLocalStore(database)
    private var commands = 0
    /**
     * Only commandIdFactory bumps the counter; the idempotency key reads whatever value the
     * counter holds when it is built.
     */
    private val encoder = CreationCommandEncoder(
        commandIdFactory = { CreationCommandId("cmd-${++commands}") },
        idempotencyKeyFactory = { "random-key-000000000${commands}" },
    )
    private val projectId = ProjectId("p1")
    /**
     * Set by submitDraftRevision so tearDown can close the server even when an assertion fails.
     */
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        server?.close()
        database.close()
    }

    private fun message(text: String) = CreationAction.SendMessage(
        projectId = projectId,
        text = text,
        references = listOf(MessageReference.Scene(SceneId("s1"), 2), MessageReference.Asset(ProjectAssetId("a1"))),
        expectedRevision = 2,
        clientOperationId = ClientOperationId("op-message-1"),
    )

    @Test
    fun enqueueIsIdempotentPerOperationAndShowsThePendingMessage() = runBlocking {
        // All three calls share op-message-1. A repeat with the same text yields Existing with the
        // stored row, while different text under the same operation id yields Conflict.
        val first = store.enqueue(encoder.encode(message("更明亮一些")), now)
        val again = store.enqueue(encoder.encode(message("更明亮一些")), now + 1)
        val changed = store.enqueue(encoder.encode(message("更暗一些")), now + 2)

        val inserted = (first as CommandEnqueueResult.Inserted).command
        assertEquals(CommandEnqueueResult.Existing(inserted), again)
        assertEquals(CommandEnqueueResult.Conflict, changed)
        assertEquals(LocalCommandStatus.QUEUED, inserted.status)
        // single() also proves the Existing and Conflict calls added no second pending row.
        val pending = store.observePendingCommands().first().single()
        assertEquals(inserted.id, pending.id)
        assertEquals("更明亮一些", pending.chatMessage?.text)
        // message("") is used only for its reference list (scene s1 at revision 2, asset a1), so
        // the stored references are compared regardless of text.
        assertEquals(message("").references, pending.chatMessage?.references)
        assertEquals(listOf(inserted.id.value), store.recoverableCommandIds())
    }

    /**
     * Enqueues a one-operation draft revision, confirms it shows as Pending, and then runs the
     * outbox processor once against a server that always answers with reply. It returns the latest
     * draft revision state for p1.
     */
    private fun submitDraftRevision(reply: LoopbackServer.Reply): DraftRevisionSubmissionState? = runBlocking {
        val operationId = ClientOperationId("op-draft-1")
        val command = encoder.encode(
            CreationAction.CreateDraftRevision(
                projectId = projectId,
                expectedRevision = 4,
                operations = listOf(DraftOperation.UpdateSceneText(SceneId("s1"), SceneTextField.TITLE, "日落")),
                clientOperationId = operationId,
            ),
        )
        store.enqueue(command, now)
        assertTrue(store.observeDraftRevision(operationId.value).first() is DraftRevisionSubmissionState.Pending)
        val server = LoopbackServer { reply }.also { server = it }
        val sessions = object : AccessSessionProvider {
            override fun current(): AccessSession? = AccessSession("access-1", 1)
            override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
            override suspend fun markRevoked(rejected: AccessSession): Boolean = true
        }
        // A fixed clock and worker id keep the run repeatable; process is given the command id as
        // a plain string.
        OutboxCommandProcessor(
            repository = RoomCreationOutbox(database.outboxDao()),
            transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
            clock = EpochMillisClock { now },
            workerIdFactory = WorkerIdFactory { "worker-1" },
        ).process(command.id.value)
        store.observeLatestDraftRevision(projectId.value).first()
    }

    @Test
    fun appliedDraftRevisionReportsTheServersRevision() {
        // The command was sent with expected revision 4; the server's revision 5 must appear as
        // the applied revision.
        val state = submitDraftRevision(LoopbackServer.Reply(200, """{"revision":{"id":"rev-5","revision":5}}"""))

        assertEquals(
            DraftRevisionSubmissionState.Applied(
                ClientOperationId("op-draft-1"), CreationCommandId("cmd-1"), projectId, 4, 5,
            ),
            state,
        )
    }

    @Test
    fun staleRevisionConflictBecomesAConflictFailure() {
        // The 409 body's code, request_id and user_action map in that order into
        // CreationFailure.Conflict, and the failed state still reports expected revision 4.
        val state = submitDraftRevision(
            LoopbackServer.Reply(409, """{"error":{"code":"revision_conflict","request_id":"req-9","user_action":"refresh_workspace"}}"""),
        )

        assertEquals(
            DraftRevisionSubmissionState.Failed(
                ClientOperationId("op-draft-1"), CreationCommandId("cmd-1"), projectId, 4,
                CreationFailure.Conflict("revision_conflict", "req-9", "refresh_workspace"),
            ),
            state,
        )
    }

    /**
     * Revision drives the project revision, workspace revision, timestamp and sync token, so two
     * calls with equal arguments build equal workspaces.
     */
    private fun workspace(revision: Long, title: String) = ProjectWorkspace(
        project = ProjectSummary(projectId, title, revision, null, ProjectDeletionStatus.ACTIVE, updatedAt = "2026-01-0${revision}T00:00:00Z"),
        workspaceRevision = revision,
        localAssetIds = emptyList(),
        activeJobs = emptyList(),
        versions = emptyList(),
        lastSyncedAtEpochMillis = now,
        syncToken = "tok-$revision",
    )

    @Test
    fun olderWorkspaceDoesNotReplaceTheCachedOne() = runBlocking {
        store.mergeWorkspace(workspace(5, "新"))

        // Revision 4 is older than the cached 5, so mergeWorkspace keeps and returns the cached
        // copy instead of its argument.
        assertEquals(workspace(5, "新"), store.mergeWorkspace(workspace(4, "旧")))
        assertEquals(workspace(5, "新"), store.observeWorkspace(projectId.value).first())
        // The project list follows the kept workspace, so it shows the title from revision 5.
        assertEquals(listOf(workspace(5, "新").project), store.observeProjects().first())
    }

    @Test
    fun replacingProjectsDropsTheMissingOnes() = runBlocking {
        // DELETION_PENDING and a null origin are included so the list comparison also shows these
        // values survive storage.
        val kept = ProjectSummary(ProjectId("p2"), "留下", 1, null, ProjectDeletionStatus.DELETION_PENDING, origin = null)
        store.replaceProjects(listOf(workspace(1, "去掉").project, kept))
        // The second list lacks p1, so replacing removes p1 rather than merging it with the
        // earlier rows.
        store.replaceProjects(listOf(kept))

        assertEquals(listOf(kept), store.observeProjects().first())
    }
}
