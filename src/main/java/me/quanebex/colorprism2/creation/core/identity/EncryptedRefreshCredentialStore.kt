/*
 * Stores one refresh credential as an AES-GCM encrypted JSON file and reads it back. save turns
 * the credential into a JSON payload and encrypts it with a key from keyProvider and a fresh IV.
 * It wraps the IV and ciphertext as URL-safe Base64 in a versioned JSON envelope, writes that to a
 * sibling temporary file and moves it over the target. load undoes these steps, answering Missing
 * when no regular file exists and Corrupt when parsing, checks or authenticated decryption fail.
 * clear deletes both the target and any leftover temporary file.
 */
package me.quanebex.colorprism2.creation.core.identity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.io.use
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EncryptedRefreshCredentialStore(
    private val file: File,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val keyProvider: RefreshCipherKeyProvider,
) : RefreshCredentialStore {
    override fun load(): StoredCredentialResult {
        // A directory at this path also counts as Missing.
        if (!file.isFile) return StoredCredentialResult.Missing
        return try {
            val envelope = JSON.decodeFromString<EncryptedEnvelope>(file.readText())
            // require throws IllegalArgumentException, caught below as Corrupt, so an envelope of
            // any other version is never decrypted.
            require(envelope.version == FORMAT_VERSION)
            val decoder = DECODER
            val iv = decoder.decode(envelope.iv)
            // Malformed Base64 also throws IllegalArgumentException, so it ends as Corrupt too.
            require(iv.size == IV_SIZE_BYTES)
            val ciphertext = decoder.decode(envelope.ciphertext)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                keyProvider.getOrCreate(),
                GCMParameterSpec(TAG_SIZE_BITS, iv),
            )
            // The AAD must equal the bytes bound in save. A different AAD, a wrong key or an
            // altered ciphertext makes doFinal throw AEADBadTagException, a
            // GeneralSecurityException.
            cipher.updateAAD(AAD)
            val plaintext = cipher.doFinal(ciphertext)
            // Because ignoreUnknownKeys is false, extra or missing payload fields throw
            // SerializationException.
            val payload = JSON.decodeFromString<CredentialPayload>(plaintext.decodeToString())
            StoredCredentialResult.Present(payload.toDomain())
        } catch (_: GeneralSecurityException) {
            StoredCredentialResult.Corrupt
        } catch (_: SerializationException) {
            StoredCredentialResult.Corrupt
        } catch (_: IllegalArgumentException) {
            StoredCredentialResult.Corrupt
        } catch (_: IOException) {
            StoredCredentialResult.Corrupt
        }
    }

    override fun save(credential: StoredRefreshCredential) {
        // mkdirs also creates missing ancestors. A path without a parent is rejected before any
        // encryption happens.
        file.parentFile?.let { parent ->
            check(parent.exists() || parent.mkdirs()) { "Cannot create credential directory" }
        } ?: throw IllegalArgumentException("Credential file needs a parent directory")

        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher draws one from secureRandom on each save. This keeps GCM
        // nonces from repeating under the same key.
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider.getOrCreate(), secureRandom)
        cipher.updateAAD(AAD)
        val iv = requireNotNull(cipher.iv)
        // This matches the IV length that load accepts, so every saved file stays readable.
        require(iv.size == IV_SIZE_BYTES) { "AES-GCM must provide a 12-byte IV" }
        val ciphertext = cipher.doFinal(
            JSON.encodeToString(CredentialPayload.from(credential)).encodeToByteArray(),
        )

        val encoder = ENCODER
        val envelope = EncryptedEnvelope(
            version = FORMAT_VERSION,
            iv = encoder.encodeToString(iv),
            ciphertext = encoder.encodeToString(ciphertext),
        )
        val bytes = JSON.encodeToString(envelope).encodeToByteArray()
        // Write to a sibling file first, then move it over the real one
        val temporary = temporaryFile()
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                // Syncing pushes the bytes to storage before the move, so the file that replaces
                // the target is complete.
                stream.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This still replaces the target, but without the atomic guarantee.
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // A successful move leaves no temporary file, so this only cleans up after a failed
            // write or move.
            if (temporary.exists()) temporary.delete()
        }
    }

    override fun clear() {
        // An absent file passes; the check fails only when an existing file cannot be deleted.
        check(!file.exists() || file.delete()) { "Cannot clear encrypted credential" }
        val temporary = temporaryFile()
        check(!temporary.exists() || temporary.delete()) { "Cannot clear temporary credential" }
    }

    /**
     * The temporary file sits beside the target, so the move stays within one directory.
     */
    private fun temporaryFile(): File = File(file.parentFile, "${file.name}.tmp")

    private companion object {
        const val FORMAT_VERSION = 1
        const val IV_SIZE_BYTES = 12
        const val TAG_SIZE_BITS = 128
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        // Changing these bytes makes every existing file load as Corrupt.
        val AAD = "colorprism-refresh-credential-v1".encodeToByteArray()
        val JSON = Json {
            ignoreUnknownKeys = false
        }
        // The decoder accepts this unpadded output, so the Base64 round trip works.
        val ENCODER: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val DECODER: Base64.Decoder = Base64.getUrlDecoder()
    }

    @Serializable
    private data class EncryptedEnvelope(val version: Int, val iv: String, val ciphertext: String)

    /**
     * This is the plaintext inside the ciphertext. save and load must use the same field set,
     * because unknown keys are rejected.
     */
    @Serializable
    private data class CredentialPayload(
        val ownerId: String,
        val refreshToken: String,
        val refreshExpiresAt: String,
        val tokenFamilyId: String,
    ) {
        fun toDomain(): StoredRefreshCredential = StoredRefreshCredential(
            ownerId = ownerId,
            refreshToken = refreshToken,
            refreshExpiresAt = refreshExpiresAt,
            tokenFamilyId = tokenFamilyId,
        )

        companion object {
            fun from(value: StoredRefreshCredential): CredentialPayload = CredentialPayload(
                ownerId = value.ownerId,
                refreshToken = value.refreshToken,
                refreshExpiresAt = value.refreshExpiresAt,
                tokenFamilyId = value.tokenFamilyId,
            )
        }
    }
}
