package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.CreationJobAction
import me.quanebex.colorprism2.creation.api.CreationJobKind
import me.quanebex.colorprism2.creation.api.CreationJobStatus
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationQuote
import me.quanebex.colorprism2.creation.api.GenerationQuoteReadiness
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.MessageId
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.MessageRole
import me.quanebex.colorprism2.creation.api.PendingProposal
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectDeletionStatus
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.ProjectOrigin
import me.quanebex.colorprism2.creation.api.ProjectSummary
import me.quanebex.colorprism2.creation.api.ProjectWorkspace
import me.quanebex.colorprism2.creation.api.ProposalId
import me.quanebex.colorprism2.creation.api.QuoteBlockingIssue
import me.quanebex.colorprism2.creation.api.SceneBinding
import me.quanebex.colorprism2.creation.api.SceneBindingId
import me.quanebex.colorprism2.creation.api.SceneExecution
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.creation.api.WorkspaceMessage
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import me.quanebex.colorprism2.creation.core.work.EpochMillisClock
import me.quanebex.colorprism2.photo.api.LocalAssetId
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpCreationRemoteGatewayTest {
    private val now = 5_000L
    private val projectId = ProjectId("p1")
    private val sha = "a".repeat(64)
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    private fun gateway(server: LoopbackServer): HttpCreationRemoteGateway {
        val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
        return HttpCreationRemoteGateway(transport, transport, { "quote-key-0123456789" }, EpochMillisClock { now })
    }

    private val snapshot = """
        {"project":{"id":"p1","title":"夏天","current_revision":3,"selected_version_id":"v1","deletion_status":"active",
          "origin":"home_idea","origin_id":"idea-1","updated_at":"2026-01-01T00:00:00Z"},
         "workspace_revision":9,"sync_token":"tok","upload_sessions":[{"client_asset_id":"local-1"}],
         "active_jobs":[{"id":"j1","project_id":"p1","kind":"story_video","status":"failed","stage":"render",
           "error":{"code":"provider_failed","retryable":true,"details":{"diagnostic_id":"d1","root_cause_code":"rc"}},
           "allowed_actions":["retry"],"scene_executions":[{"scene_id":"s1","status":"failed","error_code":"timeout"}]}],
         "latest_versions":[{"id":"v1","project_id":"p1","source_job_id":"j0","sha256":"$sha","duration_ms":12000,"kind":"story_video"}],
         "messages":{"items":[{"id":"m1","role":"user","content":"你好","references":[{"type":"scene","scene_id":"s1","revision":3}],
           "client_operation_id":"op-1","created_at":"t1"}],"next_cursor":"c2"},
         "assets":{"items":[{"id":"a1","media_type":"image","ingest_status":"ready","mime_type":"image/jpeg","width":10,"height":20}]},
         "revisions":{"items":[]},
         "draft":{"id":"rev-3","revision":3,"story_direction":"海边","scenes":[{"id":"s1","position":0,"title":"日出",
           "target_duration_ms":4000,"source_mode":"GENERATION_REFERENCE","generation_mode":"IMAGE_TO_VIDEO",
           "bindings":[{"id":"b1","asset_id":"a1","role":"primary_visual","position":0,"in_ms":100,"out_ms":2100}]}]},
         "pending_proposals":[{"id":"pr1","kind":"direction_change","base_revision":3,"reason":"更快",
           "operations":[{"type":"update_scene_text"}],"status":"pending"}]}
    """.trimIndent()

    private val messagesPage = """
        {"workspace_revision":9,"sync_token":"tok","collection":"messages",
         "items":[{"id":"m2","role":"assistant","content":"好的","references":[],"created_at":"t2"}]}
    """.trimIndent()

    @Test
    fun workspaceSnapshotAndItsPagesDecodeToTheWorkspace() = runBlocking {
        LoopbackServer { request ->
            if (request.path.startsWith("/api/projects/p1/workspace/pages")) LoopbackServer.Reply(200, messagesPage)
            else LoopbackServer.Reply(200, snapshot)
        }.use { server ->
            val result = gateway(server).fetchWorkspace(projectId)

            val draft = DraftRevision(
                "rev-3", 3, "海边", null,
                listOf(
                    DraftScene(
                        SceneId("s1"), 0, "日出", "", "", 4_000,
                        SceneSourceMode.GENERATION_REFERENCE, "GENERATION_REFERENCE",
                        SceneGenerationMode.IMAGE_TO_VIDEO, "IMAGE_TO_VIDEO",
                        listOf(SceneBinding(SceneBindingId("b1"), ProjectAssetId("a1"), "primary_visual", 0, 100, 2_100)),
                        providerInputMode = SceneProviderInputMode.I2V_FIRST_FRAME,
                        rawProviderInputMode = SceneProviderInputMode.I2V_FIRST_FRAME.wireValue,
                    ),
                ),
            )
            val expected = ProjectWorkspace(
                project = ProjectSummary(
                    projectId, "夏天", 3, VersionId("v1"), ProjectDeletionStatus.ACTIVE, "active",
                    ProjectOrigin.HOME_IDEA, "idea-1", "2026-01-01T00:00:00Z",
                ),
                workspaceRevision = 9,
                localAssetIds = listOf(LocalAssetId("local-1")),
                activeJobs = listOf(
                    CreationJob(
                        id = JobId("j1"),
                        projectId = projectId,
                        status = CreationJobStatus.FAILED,
                        stage = "render",
                        failureCode = "provider_failed",
                        kind = CreationJobKind.STORY_VIDEO,
                        rawKind = "story_video",
                        rawStatus = "failed",
                        allowedActions = setOf(CreationJobAction.RETRY),
                        sceneExecutions = listOf(SceneExecution(SceneId("s1"), SceneExecutionStatus.FAILED, "failed", errorCode = "timeout")),
                        diagnosticId = "d1",
                        failureRetryable = true,
                        failureRootCauseCode = "rc",
                    ),
                ),
                versions = listOf(CreationVersion(VersionId("v1"), projectId, JobId("j0"), sha, 12_000)),
                lastSyncedAtEpochMillis = now,
                syncToken = "tok",
                messages = listOf(
                    WorkspaceMessage(
                        MessageId("m1"), MessageRole.USER, "user", "你好",
                        listOf(MessageReference.Scene(SceneId("s1"), 3)), ClientOperationId("op-1"), "t1",
                    ),
                    WorkspaceMessage(MessageId("m2"), MessageRole.ASSISTANT, "assistant", "好的", emptyList(), null, "t2"),
                ),
                draft = draft,
                assets = listOf(
                    ProjectAsset(
                        ProjectAssetId("a1"), ProjectAssetMediaType.IMAGE, "image",
                        ProjectAssetIngestStatus.READY, "ready", "image/jpeg", 10, 20, null,
                    ),
                ),
                pendingProposals = listOf(
                    PendingProposal(ProposalId("pr1"), "direction_change", 3, "更快", listOf("update_scene_text"), "pending"),
                ),
            )
            assertEquals(RemoteCreationResult.Success(expected), result)
            assertEquals(
                "/api/projects/p1/workspace/pages?sync_token=tok&collection=messages&cursor=c2&limit=100",
                server.requests.last().path,
            )
        }
    }

    @Test
    fun generationQuoteIsReadAndAStaleRevisionIsAConflict() = runBlocking {
        val replies = ArrayDeque(
            listOf(
                LoopbackServer.Reply(
                    200,
                    """{"quote":{"id":"q1","readiness":"blocked","blocking_issues":[{"code":"asset_missing","message":"缺少素材"}],
                       "upload_scope":{"sends_media_to_external_provider":true},"estimated_cost_minor":100,"currency":"CNY",
                       "expires_at":"2026-01-01T00:10:00Z"}}""",
                ),
                LoopbackServer.Reply(409, """{"error":{"code":"revision_conflict"}}"""),
            ),
        )
        LoopbackServer { replies.removeFirst() }.use { server ->
            val gateway = gateway(server)

            assertEquals(
                RemoteCreationResult.Success(
                    GenerationQuote(
                        "q1", projectId, 3, GenerationQuoteReadiness.BLOCKED, "blocked",
                        listOf(QuoteBlockingIssue("asset_missing", "缺少素材")), true, 100, null, "CNY", "2026-01-01T00:10:00Z",
                    ),
                ),
                gateway.createGenerationQuote(projectId, 3),
            )
            assertEquals(
                RemoteCreationResult.Failure(CreationFailure.Conflict("revision_conflict", null)),
                gateway.createGenerationQuote(projectId, 4),
            )
            assertEquals("""{"expected_revision":3}""", server.requests.first().body)
            assertEquals("/api/projects/p1/generation-quotes", server.requests.first().path)
        }
    }
}
