/*
 * Keeps a single access session for this installation and serializes every call that can change it
 * behind one mutex. A session comes from the stored refresh credential, or, failing that, from a
 * recover or bootstrap call backed by a proof signed with the installation key. publish saves the
 * new refresh credential, stamps the session with an increasing generation and tells the listener
 * the identity is available. Callers report a rejected session with its generation, so stale
 * rejections are ignored. HTTP failures clear the session and stored credential and report the
 * identity unavailable.
 */
package me.quanebex.colorprism2.creation.core.identity

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.core.net.AccessSession
import me.quanebex.colorprism2.creation.core.net.AccessSessionProvider

class IdentitySessionManager(
    private val packageName: String,
    private val identity: InstallationIdentity,
    private val credentialStore: RefreshCredentialStore,
    private val api: IdentityApi,
    private val keyFactory: IdempotencyKeyFactory,
    private val stateListener: IdentityStateListener,
) : AccessSessionProvider {
    /**
     * Held by establish, refreshAfter, markRevoked and revoke; current() reads the volatile field
     * without taking it.
     */
    private val mutex = Mutex()

    @Volatile private var accessSession: AccessSession? = null
    @Volatile private var identityUnavailable = false
    @Volatile private var availabilityNotified = false
    /**
     * Changed only in publish, which runs under the mutex, so it needs no volatile.
     */
    private var lastGeneration = 0L

    override fun current(): AccessSession? = accessSession

    /**
     * Even when a session already exists, the listener may still need its first availability
     * notice.
     */
    override suspend fun establish(): AccessSession? = mutex.withLock {
        accessSession?.let {
            notifyIdentityAvailableIfNeeded()
            return@withLock it
        }
        establishLocked()
    }

    override suspend fun refreshAfter(rejected: AccessSession): AccessSession? = mutex.withLock {
        // Another caller already replaced the rejected session.
        val current = accessSession
        // Example: rejected generation 3 while current is 4 means someone already refreshed, so 4
        // is returned with no network call.
        if (current != null && current.generation != rejected.generation) {
            notifyIdentityAvailableIfNeeded()
            return@withLock current
        }
        // Unlike establishLocked, a missing credential here always tries recover before bootstrap.
        try {
            val tokens = when (val stored = credentialStore.load()) {
                is StoredCredentialResult.Present -> refreshOrRecover(stored.credential.refreshToken)
                StoredCredentialResult.Missing,
                StoredCredentialResult.Corrupt -> recoverOrBootstrap()
            }
            publish(tokens)
        } catch (_: IdentityHttpException) {
            markUnavailableLocked(rejected)
            null
        }
    }

    override suspend fun markRevoked(rejected: AccessSession): Boolean = mutex.withLock {
        markUnavailableLocked(rejected)
    }

    /**
     * If the revoke call throws, the session and credential are kept and false is returned.
     */
    suspend fun revoke(): Boolean = mutex.withLock {
        val session = accessSession ?: return false
        return try {
            api.revoke(session.accessToken, keyFactory.create("revoke"))
            markUnavailableLocked(session)
            true
        } catch (_: IdentityHttpException) {
            false
        }
    }

    // Must be called with the mutex held; a non-null rejected session only clears state if it is still current.
    private suspend fun markUnavailableLocked(rejected: AccessSession? = null): Boolean {
        // With rejected generation 3 and current 5, or no current session, nothing is cleared and
        // false is returned.
        if (rejected != null) {
            val current = accessSession
            if (current == null || current.generation != rejected.generation) return false
        }
        accessSession = null
        credentialStore.clear()
        // Flipping both flags together means the next publish fires onIdentityAvailable again.
        synchronized(this) {
            if (!identityUnavailable) {
                identityUnavailable = true
                availabilityNotified = false
            }
        }
        // Fires on every clear that passes the generation check, even if the identity was already
        // unavailable.
        stateListener.onIdentityUnavailable()
        return true
    }

    private suspend fun establishLocked(): AccessSession? = try {
        val tokens = when (val stored = credentialStore.load()) {
            is StoredCredentialResult.Present -> refreshOrRecover(stored.credential.refreshToken)
            // When the identity reports wasCreated, recover is skipped and bootstrap is called
            // directly.
            StoredCredentialResult.Missing -> if (identity.wasCreated) {
                bootstrap()
            } else {
                recoverOrBootstrap()
            }
            StoredCredentialResult.Corrupt -> recoverOrBootstrap()
        }
        publish(tokens)
    } catch (_: IdentityHttpException) {
        markUnavailableLocked()
        null
    }

    private suspend fun bootstrap(): IdentityTokens = api.bootstrap(
        proof = prove(IdentityPurpose.BOOTSTRAP),
        idempotencyKey = keyFactory.create("bootstrap"),
    )

    private suspend fun recover(): IdentityTokens = api.recover(
        proof = prove(IdentityPurpose.RECOVER),
        idempotencyKey = keyFactory.create("recover"),
    )

    /**
     * Only 401 with code invalid_token falls back to recover or bootstrap; other errors reach the
     * caller's catch.
     */
    private suspend fun refreshOrRecover(refreshToken: String): IdentityTokens = try {
        api.refresh(refreshToken, keyFactory.create("refresh"))
    } catch (error: IdentityHttpException) {
        if (error.status == 401 && error.code == "invalid_token") {
            recoverOrBootstrap()
        } else {
            throw error
        }
    }

    private suspend fun recoverOrBootstrap(): IdentityTokens = try {
        recover()
    } catch (error: IdentityHttpException) {
        // Only 404 with code identity_not_found leads to bootstrap; any other failure propagates.
        if (error.status == 404 && error.code == "identity_not_found") {
            bootstrap()
        } else {
            throw error
        }
    }

    private suspend fun prove(purpose: IdentityPurpose): IdentityProof {
        val challenge = api.challenge(purpose, identity.publicJwk, packageName)
        // Signed payload: challengeId|nonce|publicJwk|packageName
        val payload = "${challenge.challengeId}|${challenge.nonce}|${identity.publicJwk}|$packageName".toByteArray()
        return IdentityProof(
            challengeId = challenge.challengeId,
            nonce = challenge.nonce,
            installationPublicKey = identity.publicJwk,
            packageName = packageName,
            signature = identity.sign(payload),
        )
    }

    private suspend fun publish(tokens: IdentityTokens): AccessSession {
        // The credential is saved before the session is set, so a published session always has a
        // stored refresh credential behind it.
        credentialStore.save(
            StoredRefreshCredential(
                ownerId = tokens.ownerId,
                refreshToken = tokens.refreshToken,
                refreshExpiresAt = tokens.refreshExpiresAt,
                tokenFamilyId = tokens.tokenFamilyId,
            ),
        )
        // Example: after generations 1 and 2, the next publish makes 3, which lets refreshAfter
        // tell old sessions from new ones.
        lastGeneration += 1
        val session = AccessSession(tokens.accessToken, lastGeneration)
        synchronized(this) {
            accessSession = session
            identityUnavailable = false
        }
        notifyIdentityAvailableIfNeeded()
        return session
    }

    private suspend fun notifyIdentityAvailableIfNeeded() {
        // Sends at most one notice per available period, until markUnavailableLocked resets the
        // flag.
        if (availabilityNotified) return
        stateListener.onIdentityAvailable()
        availabilityNotified = true
    }
}
