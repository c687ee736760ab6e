/*
 * Tests requesting a critique quote for a version, where the quote names the version and the
 * SHA-256 it was made for. Two scripted replies differ only in that hash. The first matches the
 * hash passed in and parses into a confirmable quote. The second does not match and becomes a
 * conflict that asks to refresh the version.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.VersionCritiquePurpose
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuote
import me.quanebex.colorprism2.creation.api.VersionCritiqueQuoteReadiness
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpVersionCritiqueRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    private val sha = "d".repeat(64)

    /**
     * Quote reply in which only the target hash varies. The upload_scope purposes become a set,
     * and sends_media_to_external_provider becomes the boolean in the expected quote.
     */
    private fun quote(targetSha: String) = """{"quote":{"id":"cq1","purpose":"critique","readiness":"ready",
        "target":{"kind":"version","version_id":"v1","version_sha256":"$targetSha"},
        "upload_scope":{"purposes":["version_critique"],"sends_media_to_external_provider":true},"expires_at":"2026-01-01T00:10:00Z"}}"""

    @Test
    fun critiqueQuoteForThisVersionCanBeConfirmedAndAnotherVersionsIsAConflict() = runBlocking {
        val replies = ArrayDeque(listOf(quote(sha), quote("e".repeat(64))))
        LoopbackServer { LoopbackServer.Reply(200, replies.removeFirst()) }.use { server ->
            val repository = HttpVersionCritiqueRepository(
                AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
            )

            val expected = VersionCritiqueQuote(
                "cq1", VersionId("v1"), sha, VersionCritiquePurpose.CRITIQUE, "critique",
                VersionCritiqueQuoteReadiness.READY, "ready", setOf("version_critique"), true, "2026-01-01T00:10:00Z",
            )
            val result = repository.requestQuote(VersionId("v1"), sha)
            assertEquals(CreationResult.Success(expected), result)
            // canConfirm is read off the expected value; since that value equals the result, the
            // parsed quote is confirmable too.
            assertTrue(expected.canConfirm)
            // Same arguments as before, but the reply's version_sha256 differs from the hash
            // passed in. The result is a conflict with code version_media_mismatch and action
            // refresh_version.
            assertEquals(
                CreationResult.Failure(CreationFailure.Conflict("version_media_mismatch", null, "refresh_version")),
                repository.requestQuote(VersionId("v1"), sha),
            )
            // first() is the initial quote request, so this checks the path the repository builds
            // from the version id.
            assertEquals("/api/versions/v1/critique-quotes", server.requests.first().path)
        }
    }
}
