/*
 * Encodes a P-256 public key as a compact JWK string with a fixed member order, and fingerprints
 * that exact string as lowercase SHA-256 hex.
 */
package me.quanebex.colorprism2.creation.core.identity

import java.math.BigInteger
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.util.Base64

object P256IdentityCodec {
    private const val COORDINATE_BITS = 256
    private const val COORDINATE_BYTES = 32

    fun publicJwk(publicKey: ECPublicKey): String {
        val curve = publicKey.params.curve
        require(curve.field.fieldSize == COORDINATE_BITS) { "Only P-256 keys are supported" }
        return buildString {
            append("{\"crv\":\"P-256\",\"kty\":\"EC\",\"x\":\"")
            append(base64Url(publicKey.w.affineX.toFixedUnsignedBytes()))
            append("\",\"y\":\"")
            append(base64Url(publicKey.w.affineY.toFixedUnsignedBytes()))
            append("\"}")
        }
    }

    fun fingerprint(publicJwk: String): String {
        // The digest covers the exact JWK text, so any change to member order or spacing changes
        // the fingerprint.
        val digest = MessageDigest.getInstance("SHA-256").digest(publicJwk.encodeToByteArray())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun BigInteger.toFixedUnsignedBytes(): ByteArray {
        val raw = toByteArray()
        // BigInteger adds a leading zero sign byte when the top bit is set, which gives 33 bytes;
        // that byte is dropped here.
        val unsigned = if (raw.size == COORDINATE_BYTES + 1 && raw.first() == 0.toByte()) {
            raw.copyOfRange(1, raw.size)
        } else {
            raw
        }
        require(unsigned.size <= COORDINATE_BYTES) { "P-256 coordinate exceeds $COORDINATE_BYTES bytes" }
        // Shorter values are left-padded with zeros; for example, a 31-byte coordinate gets one
        // zero byte to reach 32.
        return ByteArray(COORDINATE_BYTES - unsigned.size) + unsigned
    }
}
