/*
 * Checks the notification list and mark-read calls of an HTTP repository. The server answers GET
 * with two notifications for the same event, n1 unread and n2 read, plus a next cursor. It answers
 * every other method with n1 now read. The test expects the list to keep only the read copy of the
 * shared event, and the mark-read call to return the server's copy.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationNotification
import me.quanebex.colorprism2.creation.api.CreationNotificationEventType
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.NotificationEventId
import me.quanebex.colorprism2.creation.api.NotificationId
import me.quanebex.colorprism2.creation.api.NotificationPage
import me.quanebex.colorprism2.creation.api.NotificationTarget
import me.quanebex.colorprism2.creation.api.ProjectId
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
class HttpNotificationRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    /**
     * Wire form of one notification. Every field except id and read_at is fixed, so any two share
     * event e1. A null readAt is written as a bare JSON null, not a quoted string.
     */
    private fun json(id: String, readAt: String?) =
        """{"id":"$id","event_id":"e1","event_type":"job_succeeded","project_id":"p1","version_id":"v1","job_id":"j1",""" +
            """"read_at":${readAt?.let { "\"$it\"" } ?: "null"},"created_at":"t1"}"""

    /**
     * Expected mapping of the json helper, keeping the raw event type string beside the enum and
     * placing project, job and version in one target.
     */
    private fun notification(id: String, readAt: String?) = CreationNotification(
        NotificationId(id),
        NotificationTarget(ProjectId("p1"), JobId("j1"), VersionId("v1")),
        CreationNotificationEventType.JOB_SUCCEEDED,
        "job_succeeded",
        NotificationEventId("e1"),
        readAt,
        "t1",
    )

    @Test
    fun listKeepsOneReadCopyPerEventAndMarkReadReturnsTheServersCopy() = runBlocking {
        LoopbackServer { request ->
            if (request.method == "GET") {
                LoopbackServer.Reply(200, """{"items":[${json("n1", null)},${json("n2", "t2")}],"next_cursor":"c2"}""")
            } else {
                LoopbackServer.Reply(200, """{"notification":${json("n1", "t3")}}""")
            }
        }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpNotificationRepository(transport, transport)

            // n1 and n2 share event e1, and only n2, the copy with read_at set, survives. The
            // cursor c2 is passed through unchanged.
            assertEquals(
                CreationResult.Success(NotificationPage(listOf(notification("n2", "t2")), "c2")),
                repository.list(null, 20),
            )
            // The result takes read_at t3 from the reply rather than keeping the unread state from
            // the list.
            assertEquals(CreationResult.Success(notification("n1", "t3")), repository.markRead(NotificationId("n1")))
            assertEquals("/api/notifications/n1/read", server.requests.last().path)
        }
    }
}
