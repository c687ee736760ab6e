/*
 * Exercises recovery of a failed generation job: first request a recovery quote, then retry the
 * job with that quote. The loopback server routes by path. It answers the recovery-quotes path
 * with a ready quote, and every other path with a queued job that points back to the failed one.
 * Assertions cover the parsed quote, the parsed new job, and the retry path and JSON body. They
 * also check that retrying a job whose status is running is refused as a conflict, with no request
 * reaching the server.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.GenerationRecoveryQuote
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRequest
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.RecoveryQuoteReadiness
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
class HttpGenerationRecoveryRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    /**
     * Source job handed to retry. Its FAILED status lets the retry go out, while the running copy
     * made from it further down is refused.
     */
    private val failedJob = CreationJob(
        JobId("j1"), ProjectId("p1"), CreationJobStatus.FAILED, "render", "provider_failed",
        CreationJobKind.STORY_VIDEO, "story_video", "failed",
    )

    @Test
    fun failedGenerationIsQuotedAndRetriedOnceButARunningOneIsNot() = runBlocking {
        LoopbackServer { request ->
            if (request.path.endsWith("/recovery-quotes")) {
                // Quote reply: readiness ready, provider_create_count 2, and a recovery_snapshot
                // target tied to j1 and snap-1. The expected quote below carries these as its job
                // id, snapshot id, readiness and count, with an empty list where the reply has no
                // matching array.
                LoopbackServer.Reply(
                    200,
                    """{"quote":{"id":"rq1","project_id":"p1","readiness":"ready","provider_create_count":2,
                       "target":{"kind":"recovery_snapshot","source_job_id":"j1","execution_snapshot_id":"snap-1"},
                       "expires_at":"2026-01-01T00:10:00Z"}}""",
                )
            } else {
                // Every path other than recovery-quotes gets this 202, including the retry post.
                // retry_of_job_id links the new job j2 back to j1, and the missing fields become
                // nulls in the expected job.
                LoopbackServer.Reply(202, """{"job":{"id":"j2","project_id":"p1","kind":"story_video","status":"queued","retry_of_job_id":"j1"}}""")
            }
        }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpGenerationRecoveryRepository(transport, transport)

            assertEquals(
                CreationResult.Success(
                    GenerationRecoveryQuote(
                        "rq1", JobId("j1"), ProjectId("p1"), "snap-1", RecoveryQuoteReadiness.READY, "ready", emptyList(), 2,
                        "2026-01-01T00:10:00Z",
                    ),
                ),
                repository.requestRecoveryQuote(JobId("j1")),
            )
            // The client operation id travels in the retry body as client_operation_id, next to
            // the quote id rq1.
            val request = GenerationRecoveryRequest(JobId("j1"), "rq1", ClientOperationId("op-retry-1"), failedJob)
            assertEquals(
                CreationResult.Success(
                    CreationJob(
                        JobId("j2"), ProjectId("p1"), CreationJobStatus.QUEUED, null, null, CreationJobKind.STORY_VIDEO,
                        "story_video", "queued", retryOfJobId = JobId("j1"),
                    ),
                ),
                repository.retry(request),
            )
            // last() is the retry because the quote request was sent first.
            val retry = server.requests.last()
            assertEquals("/api/jobs/j1/retry", retry.path)
            assertEquals("""{"recovery_quote_id":"rq1","client_operation_id":"op-retry-1"}""", retry.body)
            // A job that has not failed is not retried, and nothing is sent.
            assertEquals(
                CreationResult.Failure(CreationFailure.Conflict("job_not_resumable", null)),
                repository.retry(request.copy(sourceJob = failedJob.copy(status = CreationJobStatus.RUNNING, rawStatus = "running"))),
            )
            // A count of two means only the quote and the first retry were sent; the refused retry
            // of the running job made no call.
            assertEquals(2, server.requests.size)
        }
    }
}
