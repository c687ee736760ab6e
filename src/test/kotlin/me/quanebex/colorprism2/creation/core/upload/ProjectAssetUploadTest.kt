/*
 * Runs one PNG through the project-asset upload path. ProjectAssetUploadCoordinator records
 * batch-1 in an in-memory Room checkpoint store. ProjectAssetUploadProcessor then uploads the
 * local copy through HttpProjectAssetUploadRemote, which is built on the transport and an
 * HttpAlbumUploadRemote. The loopback reply table scripts consent, a project-scoped upload
 * session, generation, content PUT, completion and the bind call to /api/projects/p1/assets, and
 * answers anything else with 404. The test checks the final checkpoint: READY, revision 8, and one
 * BOUND item carrying the server asset id. It also checks that the bind request carries expected
 * revision 7 and that asset id.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Room
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadItemStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStartRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.photo.api.ReadyLocalAssetCopy
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProjectAssetUploadTest {
    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(),
        ProjectAssetUploadDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val store = RoomProjectAssetUploadCheckpointStore(database.dao())
    /**
     * The scheduler ignores the batch, so the test runs the processor itself on the fixed id
     * batch-1.
     */
    private val coordinator = ProjectAssetUploadCoordinator(
        store = store,
        scheduler = ProjectAssetUploadScheduler { },
        batchIdFactory = ProjectAssetUploadBatchIdFactory { "batch-1" },
        clock = ProjectAssetUploadClock { 1_000L },
    )
    private val projectId = ProjectId("p1")
    private val selectionId = PhotoSelectionId("sel-1")
    private val bytes = "png bytes".encodeToByteArray()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private val asset = LocalAsset(
        id = LocalAssetId("local-1"),
        selectionOrder = 0,
        displayName = "cat.png",
        kind = SelectedMediaKind.IMAGE,
        importState = LocalAssetImportState.READY,
        mimeType = "image/png",
        sha256 = sha256,
        sizeBytes = bytes.size.toLong(),
    )
    /**
     * This source ignores both selection and asset id and serves the same copy for any request.
     */
    private val copies = ReadyLocalAssetSource { _, _ ->
        object : ReadyLocalAssetCopy {
            override val asset: LocalAsset = this@ProjectAssetUploadTest.asset
            override suspend fun open(): InputStream = bytes.inputStream()
        }
    }
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    private var server: LoopbackServer? = null

    @After
    fun tearDown() {
        server?.close()
        database.close()
    }

    /**
     * The bind endpoint answers with revision 8, which the checkpoint should then report as its
     * current revision.
     */
    private fun reply(request: LoopbackServer.Request): LoopbackServer.Reply = when (request.method to request.path) {
        "POST" to "/api/consent-grants" -> LoopbackServer.Reply(201, """{"grant":{"id":"grant-1"}}""")
        "POST" to "/api/projects/p1/upload-sessions" -> LoopbackServer.Reply(
            201,
            """{"upload_session":{"id":"up-1","status":"created","current_generation_id":null,"asset_id":null,"allowed_actions":["upload"]}}""",
        )
        "POST" to "/api/upload-sessions/up-1/generations" -> LoopbackServer.Reply(201, """{"generation":{"id":"gen-1"}}""")
        "PUT" to "/api/upload-sessions/up-1/generations/gen-1/content" ->
            LoopbackServer.Reply(200, """{"generation":{"id":"gen-1","object_version":"ov-1"}}""")
        "POST" to "/api/upload-sessions/up-1/complete" -> LoopbackServer.Reply(
            200,
            """{"upload_session":{"id":"up-1","status":"ready","current_generation_id":"gen-1","asset_id":"srv-asset-1","allowed_actions":[]},"job":{"id":"ingest-1"}}""",
        )
        "POST" to "/api/projects/p1/assets" -> LoopbackServer.Reply(200, """{"revision":{"revision":8}}""")
        else -> LoopbackServer.Reply(404)
    }

    @Test
    fun queuedAssetIsUploadedAndBoundToTheProject() = runBlocking {
        // Kept in the field so tearDown closes the server even if an assertion fails.
        val server = LoopbackServer(::reply).also { server = it }
        val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
        val processor = ProjectAssetUploadProcessor(
            store,
            copies,
            HttpProjectAssetUploadRemote(transport, HttpAlbumUploadRemote(transport, transport, transport)),
        )
        // Expected revision 7 must travel unchanged from this request into the bind body.
        val receipt = coordinator.start(
            ProjectAssetUploadStartRequest(
                projectId = projectId,
                expectedRevision = 7,
                selectionId = selectionId,
                assets = listOf(asset),
                consentConfirmed = true,
                clientOperationId = ClientOperationId("op-project-upload-1"),
            ),
        )
        assertTrue(receipt is CreationResult.Success)

        // One process call must carry the batch from queued through upload to binding.
        assertEquals(ProjectAssetUploadProcessResult.SUCCESS, processor.process("batch-1"))

        // The state is looked up by project rather than batch; the !! turns a missing checkpoint
        // into an immediate test failure.
        val state = coordinator.observe(projectId).first()!!
        assertEquals(ProjectAssetUploadStatus.READY, state.status)
        // Revision 8 can only come from the bind reply, since the request started at 7.
        assertEquals(8L, state.currentRevision)
        val item = state.assets.single()
        assertEquals(ProjectAssetUploadItemStatus.BOUND, item.status)
        // The server asset id comes from the completion reply's asset_id.
        assertEquals(ProjectAssetId("srv-asset-1"), item.serverAssetId)
        val bind = server.requests.single { it.path == "/api/projects/p1/assets" }
        // The bind body holds exactly the expected revision and the server asset id, in that
        // order.
        assertEquals("""{"expected_revision":7,"asset_id":"srv-asset-1"}""", bind.body)
    }
}
