/*
 * Tests how OutboxCommandProcessor.process turns one HTTP reply into a CommandProcessResult and an
 * outbox row state. Each test calls the process helper once. The helper starts a LoopbackServer
 * that gives one fixed reply and enqueues "cmd-1" at a fixed time. It then runs a processor whose
 * clock always returns that time and returns the result together with the row read back
 * afterwards. Because the server is stored in a field, tests can inspect the requests it received,
 * and tearDown closes both the server and the database.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.outbox.CreationOutboxDatabase
import me.quanebex.colorprism2.creation.core.outbox.OutboxCommandEntity
import me.quanebex.colorprism2.creation.core.outbox.RoomCreationOutbox
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OutboxCommandProcessorTest {
    /**
     * The enqueue time and the processor's clock share this value, so retry times come out exact:
     * a 503 gives RetryAt(1_005_000).
     */
    private val now = 1_000_000L
    private val database = Room.inMemoryDatabaseBuilder(
        RuntimeEnvironment.getApplication(),
        CreationOutboxDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val outbox = RoomCreationOutbox(database.outboxDao())
    /**
     * Null until process runs; each call replaces it, and each test calls process only once.
     */
    private var server: LoopbackServer? = null

    /** A signed-in session whose refresh is refused, as when the server has revoked the identity. */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    @After
    fun tearDown() {
        server?.close()
        database.close()
    }

    /**
     * The stored command carries a fixed idempotency key and body, so each test can check what the
     * request sent.
     */
    private fun process(reply: LoopbackServer.Reply): Pair<CommandProcessResult, OutboxCommandEntity> = runBlocking {
        val server = LoopbackServer { reply }.also { server = it }
        outbox.enqueue(
            FrozenHttpCommand(CreationCommandId("cmd-1"), "POST", "projects", """{"title":"t"}""", "idem-key-0123456789"),
            now,
        )
        val processor = OutboxCommandProcessor(
            repository = outbox,
            transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
            clock = EpochMillisClock { now },
            workerIdFactory = WorkerIdFactory { "worker-1" },
        )
        // The row is read after process returns, so it shows the state the processor left behind.
        processor.process("cmd-1") to database.outboxDao().get("cmd-1")!!
    }

    @Test
    fun successCompletesTheCommandWithItsResponse() {
        val (result, row) = process(LoopbackServer.Reply(201, """{"project":{"id":"p1"}}"""))

        assertEquals(CommandProcessResult.SUCCESS, result)
        assertEquals("COMPLETED", row.status)
        assertEquals("""{"project":{"id":"p1"}}""", row.responseJson)
        val request = server!!.requests.single()
        assertEquals("POST /api/projects", "${request.method} ${request.path}")
        // The key is the one frozen into the command at enqueue time.
        assertEquals("idem-key-0123456789", request.headers["idempotency-key"])
        // The token comes from sessions.current(), whose access value is "access-1".
        assertEquals("Bearer access-1", request.headers["authorization"])
    }

    @Test
    fun revokedIdentityPausesTheCommand() {
        // A 401 carrying identity_revoked in the error body; refreshAfter gives no new session
        // here.
        val (result, row) = process(LoopbackServer.Reply(401, """{"error":{"code":"identity_revoked"}}"""))

        assertEquals(CommandProcessResult.PAUSED_IDENTITY, result)
        assertEquals("PAUSED_IDENTITY", row.status)
    }

    @Test
    fun serverErrorRetriesLaterAndIsNotClaimedBeforeThen() = runBlocking {
        val (result, row) = process(LoopbackServer.Reply(503))

        // First failed attempt: now + 5_000 = 1_005_000, with the attempt count raised to 1 and
        // the failure code built from the status.
        assertEquals(CommandProcessResult.RetryAt(now + 5_000), result)
        assertEquals("WAITING_RETRY", row.status)
        assertEquals(1, row.attemptCount)
        assertEquals("http_503", row.lastFailureCode)
        // Asked again before the retry time, the command is left alone and the same time returned.
        val early = OutboxCommandProcessor(outbox, AuthenticatedHttpTransport(server!!.baseUrl, OkHttpClient(), sessions, true), { now + 1 }, { "worker-2" })
        assertEquals(CommandProcessResult.RetryAt(now + 5_000), early.process("cmd-1"))
        // Still one request: the early call sent nothing.
        assertEquals(1, server!!.requests.size)
    }

    @Test
    fun otherClientErrorNeedsUserAction() {
        val (result, row) = process(LoopbackServer.Reply(422, """{"error":{"code":"invalid_title"}}"""))

        // The processing itself ends in SUCCESS even though the row needs user action: the failure
        // code comes from the body and the status is kept on the row.
        assertEquals(CommandProcessResult.SUCCESS, result)
        assertEquals("NEEDS_USER_ACTION", row.status)
        assertEquals("invalid_title", row.lastFailureCode)
        assertEquals(422, row.responseStatus)
    }

    @Test
    fun acceptedWithUnknownProviderSubmissionNeedsUserAction() {
        // A 202 whose body reports an error code ends in NEEDS_USER_ACTION rather than COMPLETED.
        val (_, row) = process(LoopbackServer.Reply(202, """{"error":{"code":"provider_submission_unknown"}}"""))

        assertEquals("NEEDS_USER_ACTION", row.status)
        assertEquals("provider_submission_unknown", row.lastFailureCode)
    }
}
