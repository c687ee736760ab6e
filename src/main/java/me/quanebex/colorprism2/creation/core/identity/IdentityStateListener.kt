/*
 * Suspending identity callbacks; onIdentityAvailable defaults to doing nothing, while
 * onIdentityUnavailable must be implemented.
 */
package me.quanebex.colorprism2.creation.core.identity

interface IdentityStateListener {
    suspend fun onIdentityAvailable() {}
    suspend fun onIdentityUnavailable()
}
