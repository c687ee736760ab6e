/*
 * Covers the idea repository's list, favorite add and favorite remove calls, plus the media
 * resolver that fetches catalog images. In the first test the server answers by HTTP method: GET
 * gets a page of one idea, PUT gets a favorite wrapping the same idea, and any other method gets a
 * status of kept. The remove call must not treat that kept status as success. The second test
 * checks that a catalog image over plain HTTP is fetched only when the resolver allows loopback
 * HTTP and the URL points at the local server. Every other case is refused before any request is
 * sent.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.FavoriteIdea
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaReference
import me.quanebex.colorprism2.creation.api.IdeaMediaType
import me.quanebex.colorprism2.creation.api.IdeaPage
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.IdeaSourceType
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
class HttpIdeaRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }
    /**
     * Wire form of the idea, shared by the list and favorite replies, so both must map to the same
     * idea value below. Non-ASCII title, summary, rationale and question text must pass through
     * unchanged.
     */
    private val ideaJson = """{"id":"i1","source_type":"curated","title":"海边","summary":"一天","rationale":"阳光",
        "media_references":[{"type":"curated_preview","preview_key":"k1","media_type":"image"}],
        "question_set":[{"id":"q1","prompt":"心情?","options":["开心"],"allow_custom":true,"skippable":false}]}"""
    /**
     * Expected mapping of ideaJson. The curated source type becomes CURATED with the raw string
     * kept, and the curated_preview reference becomes a CuratedPreview holding its preview key and
     * media type.
     */
    private val idea = Idea(
        id = IdeaId("i1"),
        sourceType = IdeaSourceType.CURATED,
        rawSourceType = "curated",
        title = "海边",
        summary = "一天",
        rationale = "阳光",
        mediaReferences = listOf(IdeaMediaReference.CuratedPreview("k1", IdeaMediaType.IMAGE, "image")),
        questionSet = listOf(IdeaQuestion("q1", "心情?", listOf("开心"), allowCustom = true, skippable = false)),
    )

    @Test
    fun ideasListAndTheFavoriteToggle() = runBlocking {
        LoopbackServer { request ->
            when (request.method) {
                "GET" -> LoopbackServer.Reply(200, """{"items":[$ideaJson],"next_cursor":null}""")
                "PUT" -> LoopbackServer.Reply(200, """{"favorite":{"idea":$ideaJson,"favorited_at":"t1"}}""")
                else -> LoopbackServer.Reply(200, """{"status":"kept"}""")
            }
        }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpIdeaRepository(transport, transport)

            assertEquals(CreationResult.Success(IdeaPage(listOf(idea), null)), repository.listIdeas(null, 20))
            assertEquals(CreationResult.Success(FavoriteIdea(idea, "t1")), repository.addFavorite(IdeaId("i1")))
            // A removal that the server does not confirm as deleted is not reported as done.
            assertEquals(CreationResult.Failure(CreationFailure.Unknown(null)), repository.removeFavorite(IdeaId("i1")))
            // Paths in call order. The list sends limit 20 and leaves out the cursor because it
            // was null. Both favorite calls hit the same path and differ only by method.
            assertEquals(listOf("/api/ideas?limit=20", "/api/favorites/i1", "/api/favorites/i1"), server.requests.map { it.path })
        }
    }

    /** Catalog images come over HTTPS; plain HTTP only from this device, and only when that is allowed. */
    @Test
    fun catalogImagesOverPlainHttpComeOnlyFromAnAllowedLoopbackHost() = runBlocking {
        // Every fetch from this server gets the body png with an image content type, so a
        // successful resolve decodes back to that string.
        LoopbackServer { LoopbackServer.Reply(200, "png", contentType = "image/png") }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            // Builds a catalog image reference around the given URL; only the URL changes between
            // cases.
            fun image(url: String) = IdeaMediaReference.CatalogMedia("s1", "c1", url, IdeaMediaType.IMAGE, "image/png")
            val refused = CreationResult.Failure(CreationFailure.Rejected("invalid_request", null, "retry"))

            // Without allowLoopbackHttp, the resolver refuses even the local server's plain HTTP
            // URL.
            assertEquals(refused, HttpIdeaMediaResolver(transport, OkHttpClient()).resolve(image("${server.baseUrl}c1.png")))
            // With the flag on, plain HTTP to a host other than the loopback server is still
            // refused.
            assertEquals(refused, HttpIdeaMediaResolver(transport, OkHttpClient(), allowLoopbackHttp = true).resolve(image("http://example.com/c1.png")))
            // Neither refusal reached the server, since its request list is still empty.
            assertEquals(emptyList<String>(), server.requests.map { it.path })
            // The fetch goes through only when the flag is on and the URL is the loopback one.
            val allowed = HttpIdeaMediaResolver(transport, OkHttpClient(), allowLoopbackHttp = true).resolve(image("${server.baseUrl}c1.png"))
            assertEquals("png", ((allowed as CreationResult.Success).value as IdeaMediaContent.RemoteImage).bytes.decodeToString())
        }
    }
}
