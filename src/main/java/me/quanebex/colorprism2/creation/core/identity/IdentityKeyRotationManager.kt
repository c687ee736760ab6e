/*
 * Rotates the installation signing key: it loads the refresh credential, reuses or establishes an
 * access session, stages the next key version, gets a server challenge bound to the new public
 * key, and signs one payload with both the current and staged keys. The proof and an idempotency
 * key go to the API, the confirmation is checked against the expected owner, version and
 * fingerprint, and only then is the staged key committed.
 */
package me.quanebex.colorprism2.creation.core.identity

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider

class IdentityKeyRotationManager(
    private val packageName: String,
    private val identity: RotatableInstallationIdentity,
    private val credentialStore: RefreshCredentialStore,
    private val sessionProvider: AccessSessionProvider,
    private val api: IdentityApi,
    private val keyFactory: IdempotencyKeyFactory,
) {
    /**
     * Serializes rotate calls, so concurrent callers cannot stage two keys or commit while another
     * request is in flight.
     */
    private val mutex = Mutex()

    // Kept until the server confirms, so a retried rotation reuses the same proof and idempotency key.
    private var pending: PendingRotation? = null

    suspend fun rotate(): IdentityKeyRotationResult = mutex.withLock {
        // If an earlier attempt threw after preparing, pending is still set and the same request
        // is sent again; if prepare itself throws, nothing is cached.
        val operation = pending ?: prepare().also { pending = it }
        val confirmation = api.rotate(operation.accessToken, operation.proof, operation.idempotencyKey)
        operation.validateConfirmation(confirmation)
        // Commit runs before pending is cleared, so a failed commit leaves the operation in place
        // for a retry.
        identity.commit(operation.stagedKey)
        pending = null
        confirmation
    }

    private suspend fun prepare(): PendingRotation {
        val credential = when (val stored = credentialStore.load()) {
            is StoredCredentialResult.Present -> stored.credential
            StoredCredentialResult.Corrupt,
            StoredCredentialResult.Missing -> error("A valid refresh credential is required for key rotation")
        }
        val session = sessionProvider.current() ?: sessionProvider.establish()
            ?: error("An active access session is required for key rotation")
        val currentVersion = identity.keyVersion
        val staged = identity.stageNext()
        // Example: with keyVersion 3 the staged key must be version 4, which the confirmation must
        // later echo.
        check(staged.version == currentVersion + 1) { "The staged installation key must be the next version" }
        val challenge = api.challenge(
            purpose = IdentityPurpose.KEY_ROTATION,
            installationPublicKey = staged.publicJwk,
            packageName = packageName,
        )
        // Both keys sign these same bytes, for example challengeId|nonce|jwk|package|3, which ties
        // the challenge to the old version.
        val payload = listOf(
            challenge.challengeId,
            challenge.nonce,
            staged.publicJwk,
            packageName,
            currentVersion.toString(),
        ).joinToString(separator = "|").encodeToByteArray()
        return PendingRotation(
            expectedOwnerId = credential.ownerId,
            accessToken = session.accessToken,
            stagedKey = staged,
            proof = IdentityKeyRotationProof(
                challengeId = challenge.challengeId,
                nonce = challenge.nonce,
                packageName = packageName,
                expectedKeyVersion = currentVersion,
                newInstallationPublicKey = staged.publicJwk,
                currentKeySignature = identity.sign(payload),
                newKeySignature = staged.sign(payload),
            ),
            idempotencyKey = keyFactory.create(ROTATION_SCOPE),
        )
    }

    private fun PendingRotation.validateConfirmation(confirmation: IdentityKeyRotationResult) {
        if (
            confirmation.ownerId != expectedOwnerId ||
            confirmation.installationKeyVersion != stagedKey.version ||
            confirmation.installationPublicKeyFingerprint != P256IdentityCodec.fingerprint(stagedKey.publicJwk)
        ) {
            // Throwing leaves pending intact, so the next rotate sends the same proof again
            // instead of staging a new key.
            throw IdentityKeyRotationConfirmationException()
        }
    }

    private data class PendingRotation(
        val expectedOwnerId: String,
        val accessToken: String,
        val stagedKey: StagedInstallationKey,
        val proof: IdentityKeyRotationProof,
        val idempotencyKey: String,
    )

    private companion object {
        const val ROTATION_SCOPE = "key_rotation"
    }
}
