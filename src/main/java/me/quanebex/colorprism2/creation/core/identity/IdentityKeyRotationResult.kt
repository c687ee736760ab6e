/*
 * Holds a key rotation's request, owner, installation key version and public-key fingerprint.
 */
package me.quanebex.colorprism2.creation.core.identity

data class IdentityKeyRotationResult(
    val requestId: String,
    val ownerId: String,
    val installationKeyVersion: Int,
    val installationPublicKeyFingerprint: String,
)
