/*
 * Runs a one-image album upload end to end. AlbumUploadCoordinator records a batch in an in-memory
 * Room checkpoint store and passes its id to a recording scheduler. AlbumUploadProcessor then
 * reads the local copy and drives HttpAlbumUploadRemote against a loopback server. The reply table
 * scripts each creation-API endpoint the flow touches: session create and patch, consent grant,
 * upload session, generation, content PUT and completion. Any other method and path gets 404. The
 * test checks the finished checkpoint's creation context and the bytes and hash header sent with
 * the PUT.
 */
package me.quanebex.colorprism2.creation.core.upload

import androidx.room.Room
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.AlbumUploadStartRequest
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.creationContext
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
class AlbumUploadTest {
    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(),
        AlbumUploadDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val store = RoomAlbumUploadCheckpointStore(database.dao())
    /**
     * Collects the batch ids handed to schedule; nothing runs them, so the test calls process
     * itself.
     */
    private val scheduled = mutableListOf<String>()
    private val coordinator = AlbumUploadCoordinator(
        store = store,
        scheduler = object : AlbumUploadScheduler {
            override fun schedule(batchId: String) {
                scheduled += batchId
            }
        },
        batchIdFactory = AlbumUploadBatchIdFactory { "batch-1" },
        clock = AlbumUploadClock { 1_000L },
    )
    private val selectionId = PhotoSelectionId("sel-1")
    private val bytes = "jpeg bytes".encodeToByteArray()
    /**
     * Lowercase hex SHA-256 of the payload, used both as the asset's declared hash and to check
     * the header sent with the content.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    private val asset = LocalAsset(
        id = LocalAssetId("local-1"),
        selectionOrder = 0,
        displayName = "beach.jpg",
        kind = SelectedMediaKind.IMAGE,
        importState = LocalAssetImportState.READY,
        mimeType = "image/jpeg",
        sha256 = sha256,
        sizeBytes = bytes.size.toLong(),
    )
    /**
     * A copy is served only for selection sel-1 and asset local-1; any other pair gets null.
     */
    private val copies = ReadyLocalAssetSource { selection, localAssetId ->
        if (selection != selectionId.value || localAssetId != asset.id.value) {
            null
        } else {
            object : ReadyLocalAssetCopy {
                override val asset: LocalAsset = this@AlbumUploadTest.asset
                override suspend fun open(): InputStream = bytes.inputStream()
            }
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

    /** The creation API's answers for one asset that is ready as soon as its upload completes. */
    private fun reply(request: LoopbackServer.Request): LoopbackServer.Reply = when (request.method to request.path) {
        "POST" to "/api/creation-sessions" -> LoopbackServer.Reply(201, """{"session":{"id":"sess-1","version":1}}""")
        "PATCH" to "/api/creation-sessions/sess-1" -> LoopbackServer.Reply(200, """{"session":{"id":"sess-1","version":2}}""")
        "POST" to "/api/consent-grants" -> LoopbackServer.Reply(201, """{"grant":{"id":"grant-1"}}""")
        "POST" to "/api/creation-sessions/sess-1/upload-sessions" -> LoopbackServer.Reply(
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
        else -> LoopbackServer.Reply(404)
    }

    @Test
    fun uploadedAlbumHandsItsServerAssetsToTheCreationSession() = runBlocking {
        // Kept in the field so tearDown closes the server even if an assertion fails.
        val server = LoopbackServer(::reply).also { server = it }
        val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
        // The same transport fills all three transport parameters of HttpAlbumUploadRemote.
        val processor = AlbumUploadProcessor(store, copies, HttpAlbumUploadRemote(transport, transport, transport))

        // start must schedule exactly batch-1, the only id the fixed factory produces, and that id
        // is then processed directly.
        val receipt = coordinator.start(AlbumUploadStartRequest(selectionId, listOf(asset), consentConfirmed = true))
        assertTrue(receipt is CreationResult.Success)
        assertEquals(listOf("batch-1"), scheduled)
        assertEquals(AlbumUploadProcessResult.SUCCESS, processor.process("batch-1"))

        val state = coordinator.observe(selectionId).first()
        assertEquals(AlbumUploadStatus.READY, state?.status)
        // Version 2 comes from the PATCH reply, srv-asset-1 from the completion reply and grant-1
        // from the consent reply, so each step's answer must reach the checkpoint.
        assertEquals(AlbumCreationContext("sess-1", 2, listOf("srv-asset-1"), "grant-1"), state?.creationContext)
        val content = server.requests.single { it.method == "PUT" }
        // The PUT body is the raw file content, with no wrapping.
        assertEquals("jpeg bytes", content.body)
        // The content hash header must equal the digest computed above from the same bytes.
        assertEquals(sha256, content.headers["x-content-sha256"])
    }
}
