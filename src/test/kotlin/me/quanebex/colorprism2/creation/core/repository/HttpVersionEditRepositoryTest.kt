/*
 * Checks that HttpVersionEditRepository turns a server quote into a local VersionEditQuote only
 * when the quote keeps media on the device. It runs over a real AuthenticatedHttpTransport pointed
 * at a loopback server. The server replies from a queue: first a quote whose upload scope sends no
 * media to an external provider, then the same quote with that flag set to true. The first must
 * come back as a Success carrying every field, and the second as an Unknown failure.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.VersionEditQuote
import me.quanebex.colorprism2.creation.api.VersionEditQuoteReadiness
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
class HttpVersionEditRepositoryTest {
    /**
     * Every call gets the same fixed access session, and refreshAfter returns null, so no
     * replacement session is ever offered.
     */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    /**
     * Sixty-four characters, the length of a hex SHA-256 digest; the same value is sent as the
     * expected hash and echoed in the fake quote's target.
     */
    private val sha = "c".repeat(64)

    private fun quote(sendsMedia: Boolean) = """{"quote":{"id":"eq1","purpose":"version_edit",
        "target":{"kind":"version","version_id":"v1","version_sha256":"$sha"},
        "upload_scope":{"sends_media_to_external_provider":$sendsMedia},"readiness":"ready","expires_at":"2026-01-01T00:10:00Z"}}"""

    @Test
    fun trimQuoteStaysLocalOrIsRefused() = runBlocking {
        // Replies are removed in order, so the first requestQuote call sees the local-only quote
        // and the second sees the external one; a third request would hit an empty deque and
        // throw.
        val replies = ArrayDeque(listOf(quote(sendsMedia = false), quote(sendsMedia = true)))
        LoopbackServer { LoopbackServer.Reply(200, replies.removeFirst()) }.use { server ->
            val repository = HttpVersionEditRepository(
                AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
            )

            assertEquals(
                CreationResult.Success(
                    VersionEditQuote(
                        "eq1", VersionId("v1"), sha, 1_000, 4_000, VersionEditQuoteReadiness.READY, "ready", false, "2026-01-01T00:10:00Z",
                    ),
                ),
                repository.requestQuote(VersionId("v1"), sha, 1_000, 4_000),
            )
            // Same arguments as before, but this time the quote says media would leave the device,
            // so the repository must refuse it with Unknown(null) instead of returning it.
            assertEquals(CreationResult.Failure(CreationFailure.Unknown(null)), repository.requestQuote(VersionId("v1"), sha, 1_000, 4_000))
            // Only the first recorded request is checked: the 1_000 and 4_000 passed to
            // requestQuote appear as window_in_ms and window_out_ms beside the expected hash.
            assertEquals(
                """{"expected_version_sha256":"$sha","window_in_ms":1000,"window_out_ms":4000}""",
                server.requests.first().body,
            )
        }
    }
}
