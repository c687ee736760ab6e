/*
 * Tests patching, reading and connection-testing a per-role model profile through an HTTP
 * repository. The loopback server answers paths ending in /test with a failed check result, PATCH
 * with a director profile, and anything else with a video profile. That last rule means the read
 * for the director role receives a profile for another role. The assertions pin down the PATCH
 * body, the parsed profile with unknown overridden fields dropped, the refusal of the mismatched
 * role, and the parsed test result.
 */
package me.quanebex.colorprism2.creation.core.repository

import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ModelParameters
import me.quanebex.colorprism2.creation.api.ModelProfile
import me.quanebex.colorprism2.creation.api.ModelProfileField
import me.quanebex.colorprism2.creation.api.ModelProfilePatch
import me.quanebex.colorprism2.creation.api.ModelProfileRole
import me.quanebex.colorprism2.creation.api.ModelProfileTestCheck
import me.quanebex.colorprism2.creation.api.ModelProfileTestResult
import me.quanebex.colorprism2.creation.api.ModelProfileTestStatus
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
class HttpModelProfileRepositoryTest {
    private val sessions = object : AccessSessionProvider {
        override fun current(): AccessSession? = AccessSession("access-1", 1)
        override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = null
        override suspend fun markRevoked(rejected: AccessSession): Boolean = true
    }

    /**
     * Profile reply in which only the role varies. overridden_fields lists model plus
     * future_field, which has no ModelProfileField, and the expected profile keeps only MODEL.
     */
    private fun profile(role: String) = """{"profile_id":"mp1","role":"$role","revision":4,"base_url":"https://llm.example/v1",
        "model":"director-large","parameters":{"temperature":0.5},"api_key_configured":true,"overridden_fields":["model","future_field"]}"""

    @Test
    fun profileIsSavedWithOnlyTheChangedFieldsAndTested() = runBlocking {
        LoopbackServer { request ->
            when {
                request.path.endsWith("/test") -> LoopbackServer.Reply(
                    200, """{"status":"failed","message":"密钥无效","checks":[{"name":"auth","passed":false}],"error_code":"auth_failed"}""",
                )
                // PATCH answers with the director role, so the saved profile matches the role it
                // was saved under.
                request.method == "PATCH" -> LoopbackServer.Reply(200, profile("director"))
                else -> LoopbackServer.Reply(200, profile("video"))
            }
        }.use { server ->
            val transport = AuthenticatedHttpTransport(server.baseUrl, OkHttpClient(), sessions, allowLoopbackHttp = true)
            val repository = HttpModelProfileRepository(transport, transport)

            // The patch sets the model and temperature and asks to reset the base URL. Fields left
            // out of the patch must not appear in the body.
            val saved = repository.patch(
                ModelProfileRole.DIRECTOR,
                ModelProfilePatch(model = "director-large", parameters = ModelParameters(temperature = 0.5), resetFields = setOf(ModelProfileField.BASE_URL)),
            )
            assertEquals(
                CreationResult.Success(
                    ModelProfile(
                        "mp1", ModelProfileRole.DIRECTOR, 4, "https://llm.example/v1", "director-large",
                        ModelParameters(temperature = 0.5), apiKeyConfigured = true, overriddenFields = setOf(ModelProfileField.MODEL),
                    ),
                ),
                saved,
            )
            // The body holds only the set fields plus reset_fields as snake_case names, with
            // base_url standing for BASE_URL. first() is the PATCH because it was the first call.
            assertEquals(
                """{"model":"director-large","parameters":{"temperature":0.5},"reset_fields":["base_url"]}""",
                server.requests.first().body,
            )
            // A profile answered for another role is not taken for this one.
            assertEquals(CreationResult.Failure(CreationFailure.Unknown(null)), repository.get(ModelProfileRole.DIRECTOR))
            // The test call comes back as a Success holding status failed, not as a transport
            // failure. The error_code is kept beside the per-check results, and the non-ASCII
            // message passes through unchanged.
            assertEquals(
                CreationResult.Success(
                    ModelProfileTestResult(ModelProfileTestStatus.FAILED, "密钥无效", listOf(ModelProfileTestCheck("auth", false)), "auth_failed"),
                ),
                repository.test(ModelProfileRole.DIRECTOR),
            )
        }
    }
}
