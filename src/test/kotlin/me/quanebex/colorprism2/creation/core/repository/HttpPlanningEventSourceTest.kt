/*
 * Verifies that the planning event stream for one client operation filters, deduplicates and
 * resumes across a reconnect. The server sends server-sent-event frames from two scripted bodies,
 * one per connection. The first body ends after sequence 3 without a terminal event; the second
 * repeats sequence 3 and then sends the completed event. The collected flow must hold each op-1
 * event once, skip the op-2 event, and end after completed, while the reconnect asks to resume
 * after sequence 3.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.PlanningEvent
import me.quanebex.colorprism2.creation.api.PlanningEventKind
import me.quanebex.colorprism2.creation.api.PlanningPhase
import me.quanebex.colorprism2.creation.api.ProjectId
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
class HttpPlanningEventSourceTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    /**
     * Builds one server-sent-event frame: an id line with the sequence, a data line with the JSON,
     * and the blank line that closes the frame.
     */
    private fun frame(sequence: Int, json: String) = "id: $sequence\ndata: $json\n\n"

    @Test
    fun eventsOfTheOperationArriveOnceAcrossAReconnectUntilTheTerminalOne() = runBlocking {
        // Connection one carries sequences 1 to 3, where 2 belongs to op-2. Connection two repeats
        // 3 and then sends the completed event 4.
        val replies = ArrayDeque(
            listOf(
                frame(1, """{"type":"phase","phase":"planning","client_operation_id":"op-1"}""") +
                    frame(2, """{"type":"assistant_delta","delta":"别的","client_operation_id":"op-2"}""") +
                    frame(3, """{"type":"assistant_delta","delta":"你好","client_operation_id":"op-1"}"""),
                frame(3, """{"type":"assistant_delta","delta":"你好","client_operation_id":"op-1"}""") +
                    frame(4, """{"type":"completed","message_id":"m9","workspace_revision":6,"client_operation_id":"op-1"}"""),
            ),
        )
        // Each connection takes the next scripted body, and no body exists for a third. The zero
        // reconnect delay makes the second connection follow at once.
        LoopbackServer { LoopbackServer.Reply(200, replies.removeFirst(), "text/event-stream") }.use { server ->
            val source = HttpPlanningEventSource(
                AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
                reconnectDelayMillis = 0,
            )

            // afterSequence 0 starts from the beginning, and toList returns only once the flow
            // completes.
            val events = source.observe(ProjectId("p1"), ClientOperationId("op-1"), afterSequence = 0).toList()

            // Template event with sequence zero, UNKNOWN kind and an empty raw kind. Each expected
            // event copies it and sets only the fields its frame carries.
            val base = PlanningEvent(0, ProjectId("p1"), ClientOperationId("op-1"), PlanningEventKind.UNKNOWN, "")
            assertEquals(
                listOf(
                    base.copy(sequence = 1, kind = PlanningEventKind.PHASE, rawKind = "phase", phase = PlanningPhase.PLANNING, rawPhase = "planning"),
                    base.copy(sequence = 3, kind = PlanningEventKind.ASSISTANT_DELTA, rawKind = "assistant_delta", delta = "你好"),
                    base.copy(sequence = 4, kind = PlanningEventKind.COMPLETED, rawKind = "completed", messageId = MessageId("m9"), workspaceRevision = 6),
                ),
                events,
            )
            val reconnect = server.requests.last()
            // The resume point is the last sequence seen, 3, sent both in the query and as the
            // last-event-id header. The repeated sequence 3 on the second connection is not
            // emitted again.
            assertEquals("/api/projects/p1/planning-events?client_operation_id=op-1&after_sequence=3", reconnect.path)
            assertEquals("3", reconnect.headers["last-event-id"])
        }
    }
}
