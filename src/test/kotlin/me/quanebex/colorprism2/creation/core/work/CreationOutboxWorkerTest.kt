/*
 * Checks that a worker created through DeferredWorkerFactory sends one outbox command end to end.
 * The test stores a command in an in-memory Room outbox and installs a CreationWorkerFactory into
 * the deferred factory. That factory wraps an OutboxCommandProcessor whose transport posts to a
 * loopback server. It then builds the WorkerParameters that WorkManager would pass for that
 * command and asks the deferred factory for the worker by class name. Running doWork must succeed,
 * mark the row COMPLETED and send exactly one request to "/api/projects". The install step comes
 * before createWorker, so the deferred factory already holds the creation factory when it is asked
 * for the worker.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.room.Room
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationCommandId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.net.FrozenHttpCommand
import me.quanebex.colorprism2.creation.core.outbox.CreationOutboxDatabase
import me.quanebex.colorprism2.creation.core.outbox.RoomCreationOutbox
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CreationOutboxWorkerTest {
    /**
     * Gives the same session on every current() call; a refresh yields nothing and revocation
     * reports true, so the 201 reply here never depends on a token refresh.
     */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    @Test
    fun deferredFactoryBuildsTheOutboxWorkerThatSendsTheCommand() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // An in-memory database that starts empty for each run; it is closed at the end, after the
        // server's use block has ended.
        val database = Room.inMemoryDatabaseBuilder(context, CreationOutboxDatabase::class.java).build()
        val outbox = RoomCreationOutbox(database.outboxDao())
        // Reads wall-clock time, so the enqueue time and the processing time are real times rather
        // than fixed values.
        val clock = EpochMillisClock(System::currentTimeMillis)
        val deferred = DeferredWorkerFactory()
        // The server answers every request with 201 and a project body; use closes it when the
        // block ends, even if an assertion fails.
        LoopbackServer { LoopbackServer.Reply(201, """{"project":{"id":"p1"}}""") }.use { server ->
            deferred.install(
                CreationWorkerFactory(
                    processor = OutboxCommandProcessor(
                        repository = outbox,
                        transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true),
                        clock = clock,
                        workerIdFactory = WorkerIdFactory { "worker-1" },
                    ),
                    commandScheduler = CreationCommandScheduler(
                        object : CreationWorkEnqueuer {
                            // Any scheduling call throws, so a completed command that tried to
                            // enqueue follow-up work would fail the test.
                            override suspend fun enqueue(spec: CreationWorkRequestSpec) = error("a finished command schedules no work")
                        },
                    ),
                    clock = clock,
                ),
            )
            // The row must exist before doWork runs, because the worker's input data names "cmd-1"
            // and the processor reads the command from this outbox.
            outbox.enqueue(
                FrozenHttpCommand(CreationCommandId("cmd-1"), "POST", "projects", "{}", "idem-key-0123456789"),
                clock.now(),
            )
            // The parameters WorkManager would hand over for the work that CreationCommandScheduler enqueues.
            val parameters = WorkerParameters(
                UUID.randomUUID(),
                CreationWorkData.forCommand(commandId = "cmd-1", scheduledRetryAtEpochMillis = null, retryWakeOrdinal = 0),
                emptyList(),
                WorkerParameters.RuntimeExtras(),
                0,
                0,
                Executors.newSingleThreadExecutor(),
                Dispatchers.Default,
                WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
                deferred,
                { _, _, _ -> error("no progress") },
                { _, _, _ -> error("no foreground") },
            )

            // The class name selects which worker the installed factory builds; the cast lets
            // doWork, a suspend function, be called straight from runBlocking.
            val worker = deferred.createWorker(context, CreationOutboxWorker::class.java.name, parameters) as CoroutineWorker

            assertEquals(ListenableWorker.Result.success(), worker.doWork())
            assertEquals("COMPLETED", database.outboxDao().get("cmd-1")?.status)
            // The command's relative path "projects" arrives at the server as "/api/projects".
            assertEquals("/api/projects", server.requests.single().path)
        }
        database.close()
    }
}
