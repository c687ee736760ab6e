/*
 * Tests creating a playback session for a version. Two scripted 201 replies differ only in URL
 * scheme. The http reply is accepted and its fields are mapped into PlaybackAccess, while the ftp
 * reply yields an Unknown failure.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.PlaybackAccess
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpPlaybackRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    private val sha = "b".repeat(64)

    /**
     * Session reply in which only the URL varies. content_length 2048 and range_supported true
     * become the last size and flag of the expected access, and sha fills its hash field.
     */
    private fun body(url: String) =
        """{"url":"$url","expires_at":"2026-01-01T00:10:00Z","mime_type":"video/mp4","content_length":2048,"sha256":"$sha","range_supported":true}"""

    @Test
    fun playbackSessionGivesAccessAndRefusesUnsafeUrls() = runBlocking {
        val replies = ArrayDeque(listOf(body("http://media.example/v1.mp4"), body("ftp://media.example/v1.mp4")))
        LoopbackServer { LoopbackServer.Reply(201, replies.removeFirst()) }.use { server ->
            val repository = HttpPlaybackRepository(
                AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
            )

            // An http media URL on a host other than the loopback server is accepted here. The
            // second PlaybackAccess field is null because the reply carries nothing for it.
            assertEquals(
                CreationResult.Success(
                    PlaybackAccess(VersionId("v1"), null, "http://media.example/v1.mp4", "2026-01-01T00:10:00Z", "video/mp4", 2048, sha, true),
                ),
                repository.createSession(VersionId("v1")),
            )
            // The same call now gets the ftp URL and is refused as Unknown rather than Rejected.
            assertEquals(CreationResult.Failure(CreationFailure.Unknown(null)), repository.createSession(VersionId("v1")))
            assertEquals("/api/versions/v1/playback-sessions", server.requests.first().path)
        }
    }
}
