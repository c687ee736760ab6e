/*
 * Supplies a SecretKey through getOrCreate, which returns an existing key or creates one.
 */
package me.quanebex.colorprism2.creation.core.identity

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

interface RefreshCipherKeyProvider {
    /**
     * These are declared as checked exceptions, so Java callers must handle key store,
     * certificate, I/O and algorithm failures.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun getOrCreate(): SecretKey
}
