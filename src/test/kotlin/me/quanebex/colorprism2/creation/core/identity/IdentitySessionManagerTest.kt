package me.quanebex.colorprism2.creation.core.identity

import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import me.quanebex.colorprism2.creation.core.LoopbackServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other tests: android.os.Build, which coroutines probe for, only
// initializes inside its sandbox.
@RunWith(RobolectricTestRunner::class)
class IdentitySessionManagerTest {
    private val directory: File = Files.createTempDirectory("identity").toFile()
    private val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val credentials = EncryptedRefreshCredentialStore(
        file = File(directory, "refresh.json"),
        keyProvider = object : RefreshCipherKeyProvider {
            override fun getOrCreate() = aesKey
        },
    )

    /** A software P-256 key in place of the device key store's. */
    private val identity = object : InstallationIdentity {
        private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        override val wasCreated = false
        override val publicJwk = P256IdentityCodec.publicJwk(keyPair.public as ECPublicKey)
        override fun sign(payload: ByteArray): String = P256IdentityCodec.base64Url(
            Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(payload)
                sign()
            },
        )
    }
    private val unavailableCalls = mutableListOf<String>()
    private val listener = object : IdentityStateListener {
        override suspend fun onIdentityUnavailable() {
            unavailableCalls += "unavailable"
        }
    }

    @After
    fun tearDown() {
        directory.deleteRecursively()
    }

    private fun manager(server: LoopbackServer) = IdentitySessionManager(
        packageName = "me.quanebex.colorprism2",
        identity = identity,
        credentialStore = credentials,
        api = HttpIdentityApi(server.baseUrl, OkHttpClient(), allowLoopbackHttp = true),
        keyFactory = IdempotencyKeyFactory { scope -> "$scope:${UUID.randomUUID()}" },
        stateListener = listener,
    )

    private fun storeRefreshToken() = credentials.save(StoredRefreshCredential("owner-1", "refresh-old", "2030-01-01T00:00:00Z", "family-1"))

    private fun tokens(access: String, refresh: String) = LoopbackServer.Reply(
        200,
        """{"owner_id":"owner-1","access_token":"$access","refresh_token":"$refresh","refresh_expires_at":"2030-01-01T00:00:00Z","token_family_id":"family-2"}""",
    )

    private fun error(status: Int, code: String) = LoopbackServer.Reply(status, """{"error":{"code":"$code"}}""")

    @Test
    fun rejectedRefreshFallsBackToRecoverThenBootstrap() = runBlocking {
        storeRefreshToken()
        LoopbackServer { request ->
            when (request.path) {
                "/api/auth/refresh" -> error(401, "invalid_token")
                "/api/auth/challenges" -> LoopbackServer.Reply(200, """{"challenge_id":"c1","nonce":"n1"}""")
                "/api/auth/recover" -> error(404, "identity_not_found")
                "/api/auth/bootstrap" -> tokens("access-new", "refresh-new")
                else -> LoopbackServer.Reply(500)
            }
        }.use { server ->
            val session = manager(server).establish()

            assertEquals("access-new", session?.accessToken)
            assertEquals(
                listOf("/api/auth/refresh", "/api/auth/challenges", "/api/auth/recover", "/api/auth/challenges", "/api/auth/bootstrap"),
                server.requests.map { it.path },
            )
            assertEquals("refresh-new", (credentials.load() as StoredCredentialResult.Present).credential.refreshToken)
            assertEquals(emptyList<String>(), unavailableCalls)
        }
    }

    @Test
    fun otherIdentityFailureMakesTheIdentityUnavailable() = runBlocking {
        storeRefreshToken()
        LoopbackServer { request ->
            when (request.path) {
                "/api/auth/refresh" -> error(401, "invalid_token")
                "/api/auth/challenges" -> LoopbackServer.Reply(200, """{"challenge_id":"c1","nonce":"n1"}""")
                else -> error(403, "installation_blocked")
            }
        }.use { server ->
            assertNull(manager(server).establish())
            // No bootstrap after a recover failure other than identity_not_found.
            assertEquals("/api/auth/recover", server.requests.last().path)
            assertEquals(StoredCredentialResult.Missing, credentials.load())
            assertEquals(listOf("unavailable"), unavailableCalls)
        }
    }
}
