/*
 * Holds a key pair staged for the next version but not yet committed, so it can sign and expose
 * its public JWK before the switch. ownerAlias and keyAlias let commit check which identity the
 * key came from and reload it.
 */
package me.quanebex.colorprism2.creation.core.identity

import java.security.KeyPair
import java.security.Signature
import java.security.interfaces.ECPublicKey

internal class AndroidStagedInstallationKey(
    val ownerAlias: String,
    val keyAlias: String,
    override val version: Int,
    private val keyPair: KeyPair,
) : StagedInstallationKey {
    /**
     * Computed once at construction; commit compares it with the JWK of a freshly loaded key.
     */
    override val publicJwk: String =
        P256IdentityCodec.publicJwk(keyPair.public as ECPublicKey)

    override fun sign(payload: ByteArray): String {
        val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
        signature.initSign(keyPair.private)
        signature.update(payload)
        return P256IdentityCodec.base64Url(signature.sign())
    }

    private companion object {
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }
}
