/*
 * Groups a challenge id, nonce, installation public key, package name and signature.
 */
package me.quanebex.colorprism2.creation.core.identity

data class IdentityProof(
    val challengeId: String,
    val nonce: String,
    val installationPublicKey: String,
    val packageName: String,
    val signature: String,
)
