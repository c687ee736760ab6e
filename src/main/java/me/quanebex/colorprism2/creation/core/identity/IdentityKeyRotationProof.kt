/*
 * Challenge fields, expected version and both key signatures sent to authorize an installation key
 * rotation.
 */
package me.quanebex.colorprism2.creation.core.identity

data class IdentityKeyRotationProof(
    val challengeId: String,
    val nonce: String,
    val packageName: String,
    val expectedKeyVersion: Int,
    val newInstallationPublicKey: String,
    val currentKeySignature: String,
    val newKeySignature: String,
)
