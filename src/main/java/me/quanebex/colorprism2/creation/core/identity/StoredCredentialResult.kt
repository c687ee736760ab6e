/*
 * Three-way sealed result in which only Present carries a StoredRefreshCredential; Missing and
 * Corrupt carry nothing.
 */
package me.quanebex.colorprism2.creation.core.identity

sealed interface StoredCredentialResult {
    data object Missing : StoredCredentialResult

    data class Present(
        val credential: StoredRefreshCredential,
    ) : StoredCredentialResult

    data object Corrupt : StoredCredentialResult
}
