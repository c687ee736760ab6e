package me.quanebex.colorprism2.creation.core.net

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.core.LoopbackServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other tests: android.os.Build, which coroutines probe for, only
// initializes inside its sandbox.
@RunWith(RobolectricTestRunner::class)
class AuthenticatedHttpTransportTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    private fun transport(baseUrl: String, allowLoopbackHttp: Boolean) =
        AuthenticatedHttpTransport(baseUrl, OkHttpClient(), sessions, allowLoopbackHttp)

    @Test
    fun streamParsesServerSentEvents() = runBlocking {
        val stream = listOf(
            ": keep-alive",
            "id: 7",
            "event: phase",
            "data: first",
            "data:  second",
            "",
            "event: no-data",
            "",
            "data: carried id",
            "",
            "data: unterminated",
        ).joinToString("\n")
        LoopbackServer { LoopbackServer.Reply(200, stream, "text/event-stream") }.use { server ->
            val events = transport(server.baseUrl, allowLoopbackHttp = true)
                .stream("projects/p1/planning-events", lastEventId = "6")
                .toList()

            assertEquals(
                listOf(
                    ServerSentEvent("7", "phase", "first\n second"),
                    ServerSentEvent("7", null, "carried id"),
                    ServerSentEvent("7", null, "unterminated"),
                ),
                events,
            )
            val request = server.requests.single()
            assertEquals("/api/projects/p1/planning-events", request.path)
            assertEquals("6", request.headers["last-event-id"])
            assertEquals("text/event-stream", request.headers["accept"])
        }
    }

    @Test
    fun streamRejectedAgainReportsIdentityUnavailable() = runBlocking {
        LoopbackServer { LoopbackServer.Reply(401) }.use { server ->
            val failure = assertThrows(EventStreamHttpException::class.java) {
                runBlocking { transport(server.baseUrl, allowLoopbackHttp = true).stream("events", null).toList() }
            }
            assertEquals(401, failure.status)
            assertEquals(true, failure.identityUnavailable)
        }
    }

    @Test
    fun baseUrlPolicyAllowsCleartextOnlyOnLoopbackWhenEnabled() = runBlocking<Unit> {
        assertThrows(IllegalArgumentException::class.java) { transport("http://example.com/api/", allowLoopbackHttp = true) }
        assertThrows(IllegalArgumentException::class.java) { transport("http://127.0.0.1:8080/api/", allowLoopbackHttp = false) }
        assertThrows(IllegalArgumentException::class.java) { transport("https://user:secret@example.com/api/", false) }
        assertThrows(IllegalArgumentException::class.java) { transport("https://example.com/api/?owner_id=1", false) }
        transport("https://example.com/api", allowLoopbackHttp = false)

        LoopbackServer { LoopbackServer.Reply(200, "{}") }.use { server ->
            // Without its trailing slash the base path still prefixes every request.
            val loopback = transport(server.baseUrl.removeSuffix("/"), allowLoopbackHttp = true)
            assertEquals(200, loopback.get("capabilities").status)
            assertEquals("/api/capabilities", server.requests.single().path)
            assertThrows(IllegalArgumentException::class.java) { runBlocking { loopback.get("../admin") } }
            assertThrows(IllegalArgumentException::class.java) { runBlocking { loopback.get("http://example.com/api/x") } }
        }
    }
}
