/*
 * Holds an owner's access and refresh tokens, the refresh expiry and the token family.
 */
package me.quanebex.colorprism2.creation.core.identity

data class IdentityTokens(
    val ownerId: String,
    val accessToken: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val tokenFamilyId: String,
)
