/*
 * Tests idea selection in the HTTP workflow repository against a loopback server that answers from
 * a queue of JSON replies. The first reply moves the session from version 2 to 3, so the result is
 * the context at version 3. The second reply is still at version 2, and that result is a failure.
 * The recorded requests then show the PATCH body and that both calls share one idempotency key.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.AlbumCreationContext
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.IdeaId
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
class HttpCreationSessionWorkflowRepositoryTest {
    /**
     * current() always returns the same session, and refreshAfter returns none, so no token change
     * comes between the two calls.
     */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    /**
     * The session is at version 2 here, and neither call changes this context, so each request's
     * expected_version is 2.
     */
    private val context = AlbumCreationContext("sess-1", 2, listOf("srv-asset-1"), "grant-1")

    @Test
    fun selectingAnIdeaAdvancesTheSessionAndAStaleReplyIsRefused() = runBlocking {
        val replies = ArrayDeque(
            listOf(
                """{"session":{"id":"sess-1","version":3,"status":"open","selected_idea_id":"i1"}}""",
                """{"session":{"id":"sess-1","version":2,"status":"open","selected_idea_id":"i1"}}""",
            ),
        )
        // Each request takes the next queued reply in order, and the test makes exactly two
        // requests.
        LoopbackServer { LoopbackServer.Reply(200, replies.removeFirst()) }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpCreationSessionWorkflowRepository(transport, transport)

            assertEquals(
                CreationResult.Success(context.copy(sessionVersion = 3)),
                repository.selectIdea(context, IdeaId("i1"), mapOf("mood" to "明亮")),
            )
            // The same context and selection again, but this time the reply's version does not
            // advance past 2.
            val stale = repository.selectIdea(context, IdeaId("i1"), mapOf("mood" to "明亮"))
            assertTrue(stale is CreationResult.Failure && stale.reason is CreationFailure.Unknown)

            // Destructuring takes the first two recorded requests, in the order they were sent.
            val (first, again) = server.requests
            assertEquals("PATCH", first.method)
            assertEquals("/api/creation-sessions/sess-1", first.path)
            assertEquals("""{"expected_version":2,"selected_idea_id":"i1","answers":{"mood":"明亮"}}""", first.body)
            // The same selection is the same operation, so a repeat carries the same key.
            assertTrue(first.headers.getValue("idempotency-key").startsWith("workflow-"))
            assertEquals(first.headers["idempotency-key"], again.headers["idempotency-key"])
        }
    }
}
