/*
 * Returns the AES key stored under one Android Keystore alias, generating it on first use. The key
 * is for GCM encryption and decryption with no padding, and randomized encryption is required, so
 * the cipher must choose the IV rather than the caller.
 */
package me.quanebex.colorprism2.creation.core.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidRefreshCipherKeyProvider(
    private val alias: String,
) : RefreshCipherKeyProvider {

    override fun getOrCreate(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Existence is checked first so that repeat calls return the same key; replacing it would
        // make data encrypted earlier unreadable.
        if (!keyStore.containsAlias(alias)) {
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE,
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
        // An entry at the alias that is not a secret key throws instead of being returned.
        return (keyStore.getKey(alias, null) as? SecretKey)
            ?: throw IllegalArgumentException("Android Keystore refresh encryption key is unavailable")
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
