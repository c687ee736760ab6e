/*
 * Pairs a challenge id with its nonce, as returned by IdentityApi.challenge.
 */
package me.quanebex.colorprism2.creation.core.identity

data class IdentityChallenge(
    val challengeId: String,
    val nonce: String,
)
