/*
 * Tests a template repository's listing, project creation and error mapping against a loopback
 * server. A helper builds the repository with one authenticated transport in both the request and
 * command slots. The first test checks the page mapping and the query string. The second checks
 * the POST path, the idempotency header and the JSON body. The third plays three refusals in order
 * to fix how status codes and error fields become failures.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.StoryTemplate
import me.quanebex.colorprism2.creation.api.StoryTemplatePage
import me.quanebex.colorprism2.creation.api.TemplateId
import me.quanebex.colorprism2.creation.core.LoopbackServer
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider
import me.quanebex.colorprism2.creation.core.net.AuthenticatedHttpTransport
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, so its coroutines never load the plain JVM's android.os.Build, which would
// break the Robolectric tests that run after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class HttpTemplateRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    /**
     * Builds a fresh repository for each server, so every test points at its own loopback base
     * URL.
     */
    private fun repository(server: LoopbackServer): HttpTemplateRepository {
        val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
        return HttpTemplateRepository(requestTransport = transport, commandTransport = transport)
    }

    @Test
    fun listReadsTemplatesPage() = runBlocking {
        // Non-ASCII structure, rhythm and requirement text must pass through unchanged, since the
        // expected template repeats it.
        val body = """{"items":[{"id":"t1","structure":"三幕","rhythm":"快","media_requirements":["人物","风景"],
            "schema_version":"template.v1","created_at":"2026-01-01T00:00:00Z"}],"next_cursor":"c2"}"""
        LoopbackServer { LoopbackServer.Reply(200, body) }.use { server ->
            val result = repository(server).list(cursor = "c1", limit = 10)

            assertEquals(
                CreationResult.Success(
                    StoryTemplatePage(
                        listOf(StoryTemplate(TemplateId("t1"), "三幕", "快", listOf("人物", "风景"), "template.v1", "2026-01-01T00:00:00Z")),
                        "c2",
                    ),
                ),
                result,
            )
            // limit comes before cursor in the query, and single() fails if more than one request
            // was made.
            assertEquals("/api/templates?limit=10&cursor=c1", server.requests.single().path)
        }
    }

    @Test
    fun createProjectPostsTheOperationAndReadsTheProject() = runBlocking {
        // The 201 reply carries only the project id, which is all the result keeps.
        LoopbackServer { LoopbackServer.Reply(201, """{"project":{"id":"p9"}}""") }.use { server ->
            val result = repository(server).createProject(
                templateId = "t1",
                creationSessionId = "s1",
                expectedCreationSessionVersion = 3,
                title = "我的模板项目",
                removedRequirementIndexes = listOf(1),
                clientOperationId = ClientOperationId("op-template-project-1"),
            )

            assertEquals(CreationResult.Success(ProjectId("p9")), result)
            val request = server.requests.single()
            assertEquals("POST", request.method)
            assertEquals("/api/templates/t1/projects", request.path)
            // The client operation id is sent twice: as the idempotency-key header and again
            // inside the body.
            assertEquals("op-template-project-1", request.headers["idempotency-key"])
            // Each argument becomes a snake_case key in argument order. The version 3 stays a JSON
            // number, and the removed indexes stay an array.
            assertEquals(
                """{"creation_session_id":"s1","expected_creation_session_version":3,"title":"我的模板项目",""" +
                    """"removed_requirement_indexes":[1],"client_operation_id":"op-template-project-1"}""",
                request.body,
            )
        }
    }

    @Test
    fun serverRefusalsMapToFailures() = runBlocking {
        // One reply per create call. A 409 maps to Conflict with code and request_id, a bodiless
        // 503 maps to Offline, and a 422 maps to Rejected with code and user_action, its middle
        // field left null.
        val replies = ArrayDeque(
            listOf(
                LoopbackServer.Reply(409, """{"error":{"code":"session_version_conflict","request_id":"r1"}}"""),
                LoopbackServer.Reply(503),
                LoopbackServer.Reply(422, """{"error":{"code":"template_invalid","user_action":"adjust_draft"}}"""),
            ),
        )
        LoopbackServer { replies.removeFirst() }.use { server ->
            val repository = repository(server)
            // All three calls use the same arguments, so only the reply decides which failure
            // comes back.
            val create = suspend {
                repository.create(ProjectId("p1"), "三幕", "快", listOf("人物"), ClientOperationId("op-template-create-1"))
            }

            assertEquals(CreationResult.Failure(CreationFailure.Conflict("session_version_conflict", "r1")), create())
            assertEquals(CreationResult.Failure(CreationFailure.Offline), create())
            assertEquals(CreationResult.Failure(CreationFailure.Rejected("template_invalid", null, "adjust_draft")), create())
        }
    }
}
