/*
 * A versioned signing key that exposes its public JWK and returns signatures as strings.
 */
package me.quanebex.colorprism2.creation.core.identity

interface SigningInstallationKey {
    val publicJwk: String
    val version: Int

    fun sign(payload: ByteArray): String
}
