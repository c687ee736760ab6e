/*
 * Keeps a P-256 signing key in the Android Keystore under a base alias and lets it be replaced by
 * numbered successors. At construction the highest committed version is found from marker aliases,
 * and its key is loaded; only version 1 may be generated here. stageNext creates or reuses the
 * next version's key without switching to it. commit checks that staged key, writes a marker alias
 * so the version survives restarts, and then makes it active. The synchronized members share
 * activeVersion and activeKeyPair, so signing and the published JWK read the same pair.
 */
package me.quanebex.colorprism2.creation.core.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Collections

class AndroidInstallationIdentity(
    private val alias: String,
) : RotatableInstallationIdentity {
    override val wasCreated: Boolean
    private var activeVersion: Int
    private var activeKeyPair: KeyPair

    init {
        val keyStore = keyStore()
        val version = findCommittedVersion(keyStore)
        val existing = keyAlias(version)
        val exists = keyStore.containsAlias(existing)
        // findCommittedVersion returns a version above 1 only when that version's key alias
        // exists, so this check fails only if the key disappeared in between; a missing version 1
        // key is generated instead.
        check(exists || version == INITIAL_KEY_VERSION) { "Committed Android Keystore installation key is unavailable" }
        if (!exists) generateKey(existing)
        // True only when this construction generated the initial key.
        wasCreated = !exists
        activeVersion = version
        activeKeyPair = loadKeyPair(keyStore, existing)
    }

    override val publicJwk: String @Synchronized get() =
        P256IdentityCodec.publicJwk(activeKeyPair.public as ECPublicKey)

    override val keyVersion: Int @Synchronized get() = activeVersion

    @Synchronized
    override fun sign(payload: ByteArray): String {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        signature.initSign(activeKeyPair.private)
        signature.update(payload)
        return P256IdentityCodec.base64Url(signature.sign())
    }

    @Synchronized
    override fun stageNext(): StagedInstallationKey {
        // If the next alias already exists, for example from an earlier stage that was never
        // committed, that key is reused rather than replaced, so repeated staging returns the same
        // public key.
        val targetVersion = activeVersion + 1
        val targetAlias = keyAlias(targetVersion)
        val keyStore = keyStore()
        if (!keyStore.containsAlias(targetAlias)) generateKey(targetAlias)
        return AndroidStagedInstallationKey(
            ownerAlias = alias,
            keyAlias = targetAlias,
            version = targetVersion,
            keyPair = loadKeyPair(keyStore, targetAlias),
        )
    }

    @Synchronized
    override fun commit(staged: StagedInstallationKey) {
        val candidate = (staged as? AndroidStagedInstallationKey)
            ?: throw IllegalArgumentException("The staged key does not belong to Android Keystore")
        require(candidate.ownerAlias == alias) { "The staged key belongs to another installation" }
        // Committing the version that is already active is a no-op when the JWK matches, so
        // repeating a commit after it succeeded does not fail.
        if (candidate.version == activeVersion) {
            require(candidate.publicJwk == publicJwk) { "The committed key does not match the active key" }
            return
        }
        // Only one step ahead is allowed: with activeVersion 2, a staged version 3 passes, while 4
        // or 1 is rejected.
        require(candidate.version == activeVersion + 1) { "Only the next installation key can be committed" }

        val keyStore = keyStore()
        require(keyStore.containsAlias(candidate.keyAlias)) { "The staged installation key is unavailable" }
        val keyPair = loadKeyPair(keyStore, candidate.keyAlias)
        // The key is reloaded and its JWK is compared with the staged one, so a different key
        // placed under the same alias since staging is refused.
        require(P256IdentityCodec.publicJwk(keyPair.public as ECPublicKey) == candidate.publicJwk) {
            "The staged installation key changed before commit"
        }
        // The marker key's presence persists the committed version across restarts.
        val markerAlias = activeMarkerAlias(candidate.version)
        // The marker is written before the fields change, so if generation throws, the in-memory
        // version stays as it was.
        if (!keyStore.containsAlias(markerAlias)) generateKey(markerAlias)
        activeKeyPair = keyPair
        activeVersion = candidate.version
    }

    private fun findCommittedVersion(
        keyStore: java.security.KeyStore,
    ): Int {
        // Markers are the base alias plus the suffix plus a number, and the highest number whose
        // key alias also exists wins. For example, markers v2 and v3 with only the v2 key present
        // give 2. With no usable marker the result is 1.
        val markerPrefix = "$alias$ACTIVE_MARKER_SUFFIX"
        return Collections.list(keyStore.aliases())
            .asSequence()
            .filter { it.startsWith(markerPrefix) }
            .mapNotNull { it.removePrefix(markerPrefix).toIntOrNull() }
            .filter { it >= INITIAL_KEY_VERSION && keyStore.containsAlias(keyAlias(it)) }
            .maxOrNull()
            ?: INITIAL_KEY_VERSION
    }

    /**
     * Version 1 uses the bare alias. Later versions append the suffix and number, so version 2 of
     * alias a becomes a.rotation.key.v2.
     */
    private fun keyAlias(version: Int): String =
        if (version == INITIAL_KEY_VERSION) alias else "$alias$VERSIONED_KEY_SUFFIX$version"

    private fun activeMarkerAlias(version: Int): String = "$alias$ACTIVE_MARKER_SUFFIX$version"

    private fun keyStore(): java.security.KeyStore =
        java.security.KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * The public key comes from the certificate stored with the pair; if either half is missing or
     * has the wrong type, this throws.
     */
    private fun loadKeyPair(keyStore: java.security.KeyStore, keyAlias: String): KeyPair {
        val privateKey = keyStore.getKey(keyAlias, null) as? PrivateKey
            ?: throw IllegalArgumentException("Android Keystore installation key is unavailable")
        val publicKey = keyStore.getCertificate(keyAlias)?.publicKey as? ECPublicKey
            ?: throw IllegalArgumentException("Android Keystore installation public key is unavailable")
        return KeyPair(publicKey, privateKey)
    }

    /**
     * Generates a secp256r1 key for signing only, with SHA-256 digests and no user authentication.
     * The Keystore stores the pair itself, so the returned value is not kept.
     */
    private fun generateKey(keyAlias: String) {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        generator.generateKeyPair()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val INITIAL_KEY_VERSION = 1
        const val VERSIONED_KEY_SUFFIX = ".rotation.key.v"
        const val ACTIVE_MARKER_SUFFIX = ".rotation.active.v"
    }
}
