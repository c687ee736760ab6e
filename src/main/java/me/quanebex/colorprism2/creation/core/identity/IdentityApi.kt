/*
 * Suspending calls to the identity service. challenge takes a purpose and an installation key;
 * bootstrap and recover take a proof, refresh takes a refresh token, and rotate and revoke take an
 * access token. Every call except challenge also takes an idempotency key.
 */
package me.quanebex.colorprism2.creation.core.identity

interface IdentityApi {
    suspend fun challenge(
        purpose: IdentityPurpose,
        installationPublicKey: String,
        packageName: String,
    ): IdentityChallenge

    suspend fun bootstrap(proof: IdentityProof, idempotencyKey: String): IdentityTokens
    suspend fun refresh(refreshToken: String, idempotencyKey: String): IdentityTokens
    suspend fun recover(proof: IdentityProof, idempotencyKey: String): IdentityTokens
    suspend fun rotate(accessToken: String, proof: IdentityKeyRotationProof, idempotencyKey: String): IdentityKeyRotationResult
    suspend fun revoke(accessToken: String, idempotencyKey: String)
}
