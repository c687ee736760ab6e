/*
 * Checks PlaybackExportArtifactSource against a LoopbackServer that serves a playback session and
 * then the video bytes the session points to. The source gets the playback URL through
 * HttpPlaybackRepository over an authenticated transport. It downloads into a temporary cache
 * directory and checks the bytes against the expected SHA-256. Both tests also require that
 * nothing is left in that directory afterwards.
 */
package me.quanebex.colorprism2.creation.core.export

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.repository.HttpPlaybackRepository
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackExportArtifactSourceTest {
    private val cacheDirectory: File = Files.createTempDirectory("exports").toFile()
    private val video = "a short rendered video".repeat(40)
    /**
     * Hex SHA-256 of the exact bytes the server sends in the matching case.
     */
    private val videoSha256 = MessageDigest.getInstance("SHA-256").apply { update(video.encodeToByteArray()) }.hexDigest()
    /**
     * One fixed session, no refresh, and revocation always reported as done; the server never
     * rejects, so only current() is used.
     */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    @After
    fun tearDown() {
        cacheDirectory.deleteRecursively()
    }

    /** The server hands out a playback session for v1 whose URL serves [served]. */
    private fun server(served: String) = LoopbackServer { request ->
        when (request.path) {
            "/api/versions/v1/playback-sessions" -> LoopbackServer.Reply(
                201,
                """{"url":"${request.headers["host"]?.let { "http://$it" }}/media/v1.mp4","expires_at":"2030-01-01T00:00:00Z",""" +
                    """"mime_type":"video/mp4","content_length":${video.length},"sha256":"$videoSha256","range_supported":true}""",
            )
            "/media/v1.mp4" -> LoopbackServer.Reply(200, served, "video/mp4")
            else -> LoopbackServer.Reply(404)
        }
    }

    /**
     * Builds a new source for each call; a separate plain OkHttpClient fetches the media URL,
     * apart from the transport's client.
     */
    private fun source(server: LoopbackServer) = PlaybackExportArtifactSource(
        playbackRepository = HttpPlaybackRepository(
            AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
        ),
        httpClient = OkHttpClient(),
        cacheDirectory = cacheDirectory,
    )

    @Test
    fun verifiedDownloadIsReadOnceThenRemoved() = runBlocking {
        server(video).use { server ->
            val bytes = source(server).open(VersionId("v1"), videoSha256).use { it.readBytes() }

            assertEquals(video, bytes.decodeToString())
            // An empty cache after the stream is closed shows the download was removed once it had
            // been read.
            assertEquals(emptyList<String>(), cacheDirectory.list()!!.toList())
        }
    }

    @Test
    fun contentThatDoesNotMatchTheDigestIsRefused() = runBlocking<Unit> {
        // Reversed bytes keep the advertised content_length but not the digest, so only the digest
        // check can refuse them.
        server(video.reversed()).use { server ->
            assertThrows(ExportArtifactVerificationException::class.java) {
                // runBlocking is nested because assertThrows takes a block that does not suspend.
                runBlocking { source(server).open(VersionId("v1"), videoSha256) }
            }
            // A refused download must not stay in the cache either.
            assertEquals(emptyList<String>(), cacheDirectory.list()!!.toList())
        }
    }
}
