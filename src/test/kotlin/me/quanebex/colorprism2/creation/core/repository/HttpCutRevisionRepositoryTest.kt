/*
 * Checks an HTTP-backed cut revision repository against a loopback server that plays back two
 * scripted replies in order: a 201 carrying a full revision, then a 409 conflict. The repository
 * gets the same authenticated transport in both constructor slots, so every call reaches the one
 * server. The test asserts the parsed revision, the exact JSON body of the first request, and that
 * a second identical create call comes back as a conflict failure.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevision
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.CutTransitionKind
import me.quanebex.colorprism2.creation.api.SceneId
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
class HttpCutRevisionRepositoryTest {
    /**
     * Provider that returns the same fixed session from current(), never refreshes, and reports
     * every revocation as marked, so each request carries one unchanging session.
     */
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    private val versionSha = "1".repeat(64)
    private val cutHash = "2".repeat(64)
    /**
     * Item shared by the request and the expected result. Its 5_000 matches
     * artifact_identity.duration_ms in the reply, and the reply's output_duration_ms of 4_000
     * equals the out point 4_500 minus the in point 500.
     */
    private val item = CutItem(0, SceneId("s1"), "cand-1", "art-1", 5_000, 500, 4_500, CutTransition(CutTransitionKind.FADE, 300))

    @Test
    fun cutRevisionIsSentWithItsTransitionsAndAStaleRevisionConflicts() = runBlocking {
        // Each request takes the next reply from the front of the deque. A third request would
        // make removeFirst throw on the empty deque.
        val replies = ArrayDeque(
            listOf(
                LoopbackServer.Reply(
                    201,
                    """{"cut_revision":{"id":"cut-2","source_version_id":"v1","source_version_sha256":"$versionSha","revision":2,
                       "parent_revision_id":"cut-1","items":[{"position":0,"scene_id":"s1","candidate_id":"cand-1","artifact_id":"art-1",
                       "artifact_identity":{"duration_ms":5000},"source_in_ms":500,"source_out_ms":4500,
                       "transition_after":{"kind":"fade","duration_ms":300}}],"output_duration_ms":4000,"cut_hash":"$cutHash",
                       "stale":false,"changed_scene_ids":["s1"]}}""",
                ),
                LoopbackServer.Reply(409, """{"error":{"code":"cut_revision_conflict"}}"""),
            ),
        )
        LoopbackServer { replies.removeFirst() }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpCutRevisionRepository(transport, transport)

            assertEquals(
                CreationResult.Success(CutRevision("cut-2", VersionId("v1"), versionSha, 2, "cut-1", listOf(item), 4_000, cutHash, false, listOf(SceneId("s1")))),
                repository.create(VersionId("v1"), 1, listOf(item)),
            )
            // The sent body holds only expected_revision and, per item, the scene, candidate, in
            // and out points and transition. Position, artifact_id and the artifact duration are
            // absent from the expected body.
            assertEquals(
                """{"expected_revision":1,"items":[{"scene_id":"s1","candidate_id":"cand-1","source_in_ms":500,"source_out_ms":4500,""" +
                    """"transition_after":{"kind":"fade","duration_ms":300}}]}""",
                server.requests.first().body,
            )
            // These are the same arguments as the first call. The 409 reply with
            // cut_revision_conflict is expected as a Conflict whose second field is null, because
            // the error carries no request_id.
            assertEquals(
                CreationResult.Failure(CreationFailure.Conflict("cut_revision_conflict", null)),
                repository.create(VersionId("v1"), 1, listOf(item)),
            )
        }
    }
}
