/*
 * Four-string value holder; data class supplies equality, hashing and copy.
 */
package me.quanebex.colorprism2.creation.core.identity

data class StoredRefreshCredential(
    val ownerId: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val tokenFamilyId: String,
)
