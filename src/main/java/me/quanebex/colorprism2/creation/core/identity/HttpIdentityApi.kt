/*
 * Implements the identity service client over HTTP: each public operation builds a request data
 * class, encodes it as JSON, sends it through the single post helper and decodes the reply into a
 * domain type. post moves the blocking OkHttp call onto the IO dispatcher and checks any
 * idempotency key. It resolves the path against the base URL validated at construction and refuses
 * any result outside that base. Non-success replies become IdentityHttpException, carrying the
 * status and the error code parsed from the body. bootstrap, recover and rotate send a challengeId
 * and nonce, the same pair that challenge returns.
 */
package me.quanebex.colorprism2.creation.core.identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import me.quanebex.colorprism2.creation.core.net.validatedApiBaseUrl
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpIdentityApi(
    baseUrl: String,
    internal val client: OkHttpClient,
    allowLoopbackHttp: Boolean = false,
) : IdentityApi {
    /**
     * Computed once per instance; every request resolves against it, and its encoded path is the
     * prefix that post requires each resolved URL to keep.
     */
    internal val apiBaseUrl = baseUrl.validatedApiBaseUrl(
        "Identity API",
        allowLoopbackHttp,
    )

    override suspend fun challenge(
        purpose: IdentityPurpose,
        installationPublicKey: String,
        packageName: String,
    ): IdentityChallenge {
        // The challenge request sends neither an idempotency key nor a bearer token, so post skips
        // key validation and both optional headers.
        val response = post(
            path = "auth/challenges",
            body = JSON.encodeToString(
                ChallengeRequest.serializer(),
                ChallengeRequest(
                    purpose = purpose.wireValue,
                    installationPublicKey = installationPublicKey,
                    packageName = packageName,
                ),
            ),
        )
        val wire = JSON.decodeFromString(ChallengeResponse.serializer(), response)
        return IdentityChallenge(wire.challengeId, wire.nonce)
    }

    /**
     * bootstrap and recover send the same body shape through auth and differ only in the path.
     */
    override suspend fun bootstrap(
        proof: IdentityProof,
        idempotencyKey: String,
    ): IdentityTokens = auth("auth/bootstrap", proof, idempotencyKey)

    override suspend fun recover(
        proof: IdentityProof,
        idempotencyKey: String,
    ): IdentityTokens = auth("auth/recover", proof, idempotencyKey)

    override suspend fun rotate(
        accessToken: String,
        proof: IdentityKeyRotationProof,
        idempotencyKey: String,
    ): IdentityKeyRotationResult {
        // rotate and revoke are the only calls that add an Authorization header; refresh and auth
        // send only the idempotency key.
        val response = post(
            path = "auth/key-rotations",
            body = JSON.encodeToString(
                KeyRotationRequest.serializer(),
                KeyRotationRequest(
                    challengeId = proof.challengeId,
                    nonce = proof.nonce,
                    packageName = proof.packageName,
                    expectedKeyVersion = proof.expectedKeyVersion,
                    newInstallationPublicKey = proof.newInstallationPublicKey,
                    currentKeySignature = proof.currentKeySignature,
                    newKeySignature = proof.newKeySignature,
                ),
            ),
            idempotencyKey = idempotencyKey,
            bearerToken = accessToken,
        )
        return JSON.decodeFromString(KeyRotationResponse.serializer(), response).toDomain()
    }

    override suspend fun refresh(
        refreshToken: String,
        idempotencyKey: String,
    ): IdentityTokens {
        // The refresh token travels in the JSON body, not as a bearer header.
        val response = post(
            path = "auth/refresh",
            body = JSON.encodeToString(
                RefreshRequest.serializer(),
                RefreshRequest(refreshToken = refreshToken),
            ),
            idempotencyKey = idempotencyKey,
        )
        return JSON.decodeFromString(AuthResponse.serializer(), response).toDomain()
    }

    override suspend fun revoke(accessToken: String, idempotencyKey: String) {
        // The reply body is discarded; a non-success status still surfaces as
        // IdentityHttpException from post. The body is always {"scope":"current_device"}, because
        // JSON encodes defaults.
        post(
            path = "auth/revoke",
            body = JSON.encodeToString(RevokeRequest.serializer(), RevokeRequest()),
            idempotencyKey = idempotencyKey,
            bearerToken = accessToken,
        )
    }

    private suspend fun auth(
        path: String,
        proof: IdentityProof,
        idempotencyKey: String,
    ): IdentityTokens {
        val response = post(
            path = path,
            body = JSON.encodeToString(
                BootstrapRequest.serializer(),
                BootstrapRequest(
                    challengeId = proof.challengeId,
                    nonce = proof.nonce,
                    installationPublicKey = proof.installationPublicKey,
                    packageName = proof.packageName,
                    signature = proof.signature,
                ),
            ),
            idempotencyKey = idempotencyKey,
        )
        return JSON.decodeFromString(AuthResponse.serializer(), response).toDomain()
    }

    private suspend fun post(
        path: String,
        body: String,
        idempotencyKey: String? = null,
        bearerToken: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // Runs inside withContext, so a bad key throws IllegalArgumentException before any request
        // is built or sent.
        if (idempotencyKey != null) validateIdempotencyKey(idempotencyKey)
        // Relative resolution: with a base path of /v1/, "auth/refresh" becomes /v1/auth/refresh.
        // With /v1 and no trailing slash, the last segment is replaced, giving /auth/refresh,
        // which fails the check below. resolve returns null if the result is not a well-formed
        // HTTP URL.
        val requestUrl = apiBaseUrl.resolve(path)
        // Rejects a resolved URL with a different scheme, host or port, or with a path outside the
        // base path.
        require(requestUrl != null && requestUrl.hasSameOriginAndPrefix(apiBaseUrl)) {
            "Identity API path must remain under the configured base endpoint"
        }
        val request = Request.Builder()
            .url(requestUrl)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .apply {
                if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey)
                if (bearerToken != null) header("Authorization", "Bearer $bearerToken")
            }
            .build()
        // execute blocks the thread, which is why post runs on Dispatchers.IO; use closes the
        // response on every path. A missing body becomes an empty string.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read before the status check so that an error reply can supply its error
            // code, which IdentitySessionManager reads to choose its fallback.
            if (!response.isSuccessful) {
                // For an empty or non-JSON body, errorCode yields null, so the exception carries
                // only the status.
                throw IdentityHttpException(response.code, text.errorCode())
            }
            text
        }
    }

    /**
     * Shared by bootstrap and recover; SerialName maps the Kotlin property names to the snake_case
     * keys on the wire.
     */
    @Serializable
    private data class BootstrapRequest(
        @SerialName("challenge_id") val challengeId: String,
        val nonce: String,
        @SerialName("installation_public_key") val installationPublicKey: String,
        @SerialName("package_name") val packageName: String,
        val signature: String,
    )

    @Serializable
    private data class ChallengeRequest(
        val purpose: String,
        @SerialName("installation_public_key") val installationPublicKey: String,
        @SerialName("package_name") val packageName: String,
    )

    @Serializable
    private data class ChallengeResponse(
        @SerialName("challenge_id") val challengeId: String,
        val nonce: String,
    )

    @Serializable
    private data class KeyRotationRequest(
        @SerialName("challenge_id") val challengeId: String,
        val nonce: String,
        @SerialName("package_name") val packageName: String,
        @SerialName("expected_key_version") val expectedKeyVersion: Int,
        @SerialName("new_installation_public_key") val newInstallationPublicKey: String,
        @SerialName("current_key_signature") val currentKeySignature: String,
        @SerialName("new_key_signature") val newKeySignature: String,
    )

    /**
     * Every field is required, so a reply missing one fails decoding with a serialization
     * exception. Extra keys are ignored.
     */
    @Serializable
    private data class KeyRotationResponse(
        @SerialName("request_id") val requestId: String,
        @SerialName("owner_id") val ownerId: String,
        @SerialName("installation_key_version") val installationKeyVersion: Int,
        @SerialName("installation_public_key_fingerprint") val installationPublicKeyFingerprint: String,
    ) {
        fun toDomain() = IdentityKeyRotationResult(
            requestId = requestId,
            ownerId = ownerId,
            installationKeyVersion = installationKeyVersion,
            installationPublicKeyFingerprint = installationPublicKeyFingerprint,
        )
    }

    @Serializable
    private data class RefreshRequest(
        @SerialName("refresh_token") val refreshToken: String,
    )

    @Serializable
    private data class RevokeRequest(
        val scope: String = "current_device",
    )

    /**
     * refreshExpiresAt stays a string and is passed through unparsed to IdentityTokens.
     */
    @Serializable
    private data class AuthResponse(
        @SerialName("owner_id") val ownerId: String,
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        @SerialName("refresh_expires_at") val refreshExpiresAt: String,
        @SerialName("token_family_id") val tokenFamilyId: String,
    ) {
        fun toDomain(): IdentityTokens {
            return IdentityTokens(
                ownerId = ownerId,
                accessToken = accessToken,
                refreshToken = refreshToken,
                refreshExpiresAt = refreshExpiresAt,
                tokenFamilyId = tokenFamilyId,
            )
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets replies carry fields these classes lack. encodeDefaults is needed
         * so that RevokeRequest's default scope is written; without it the revoke body would be
         * {}.
         */
        private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Example: a 36-character UUID string passes. A 15-character key fails, and so does any key
     * containing a tab (0x09) or a non-ASCII letter such as é (0xE9).
     */
    internal fun validateIdempotencyKey(value: String) {
        // Header values must be printable ASCII.
        require(
            value.length in 16..128 &&
                value.all { char -> char.code in 0x20..0x7e },
        ) { "Idempotency-Key must be 16 to 128 printable ASCII characters" }
    }

    /**
     * HttpUrl.port reports the scheme's default when none is written, so an implicit 443 and an
     * explicit 443 compare equal. The path test is a plain string prefix on the percent-encoded
     * form.
     */
    internal fun HttpUrl.hasSameOriginAndPrefix(base: HttpUrl): Boolean =
        scheme == base.scheme &&
            host == base.host &&
            port == base.port &&
            encodedPath.startsWith(base.encodedPath)

    /**
     * Returns error.code as a string, e.g. "expired" for {"error":{"code":"expired"}}. runCatching
     * turns malformed JSON, a non-object root, or an error or code value of the wrong type into
     * null; a missing key also gives null.
     */
    internal fun String.errorCode(): String? =
        runCatching {
            JSON.parseToJsonElement(this).jsonObject["error"]
                ?.jsonObject
                ?.get("code")
                ?.jsonPrimitive
                ?.content
        }.getOrNull()
}
