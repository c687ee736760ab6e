/*
 * Exposes an installation key's public JWK and a creation flag, and signs payloads into strings.
 */
package me.quanebex.colorprism2.creation.core.identity

interface InstallationIdentity {
    val wasCreated: Boolean
    val publicJwk: String
    fun sign(payload: ByteArray): String
}
