/*
 * Loads, saves and clears a stored refresh credential; load returns a StoredCredentialResult.
 */
package me.quanebex.colorprism2.creation.core.identity

interface RefreshCredentialStore {
    fun load(): StoredCredentialResult
    fun save(credential: StoredRefreshCredential)
    fun clear()
}
