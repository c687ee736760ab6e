/*
 * Downloads the bytes of a preview artifact with OkHttp on the IO dispatcher and checks them
 * against the artifact's declared length and SHA-256. The size is capped at 20 MiB. Transport
 * errors and non-2xx replies become Offline. Any length, size or digest mismatch becomes a
 * preview_artifact_invalid rejection.
 */
package me.quanebex.colorprism2.creation.core.repository

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.PreviewArtifact
import me.quanebex.colorprism2.creation.api.PreviewMediaResolver

import okhttp3.OkHttpClient
import okhttp3.Request

class HttpPreviewMediaResolver(
    private val client: OkHttpClient,
) : PreviewMediaResolver {
    override suspend fun load(artifact: PreviewArtifact): CreationResult<ByteArray> = withContext(Dispatchers.IO) {
        try {
            // The declared length must be between 1 byte and 20 MiB (20,971,520 bytes). Breaking
            // that rule, or passing a URL Request.Builder cannot parse, throws
            // IllegalArgumentException, which the catch below turns into invalidArtifact.
            require(artifact.contentLength in 1..MAX_PREVIEW_BYTES)
            client.newCall(Request.Builder().url(artifact.url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext CreationResult.Failure(CreationFailure.Offline)
                val body = response.body ?: return@withContext invalidArtifact()
                // OkHttp reports -1 when the length is unknown. In that case only the streaming
                // cap and the final checks below apply.
                val declaredLength = body.contentLength()
                if (declaredLength > MAX_PREVIEW_BYTES) return@withContext invalidArtifact()
                if (declaredLength >= 0 && declaredLength != artifact.contentLength) {
                    return@withContext invalidArtifact()
                }
                // The cast to Int is safe because the length was already limited to 20 MiB.
                val output = ByteArrayOutputStream(artifact.contentLength.toInt())
                var total = 0L
                body.byteStream().use { input ->
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is also checked while reading, so a body with no stated length
                        // is cut off once it passes 20 MiB instead of being held in memory.
                        if (total > MAX_PREVIEW_BYTES) return@withContext invalidArtifact()
                        output.write(buffer, 0, read)
                    }
                }
                val bytes = output.toByteArray()
                // Each byte is formatted as two lowercase hex digits. The stored sha256 must use
                // the same form to match.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                // This length check also covers bodies whose length was not declared, since those
                // were not compared earlier.
                if (bytes.size.toLong() != artifact.contentLength || digest != artifact.sha256) {
                    return@withContext invalidArtifact()
                }
                CreationResult.Success(bytes)
            }
        } catch (_: IOException) {
            CreationResult.Failure(CreationFailure.Offline)
        } catch (_: IllegalArgumentException) {
            invalidArtifact()
        }
    }

    private fun invalidArtifact(): CreationResult.Failure =
        CreationResult.Failure(
            CreationFailure.Rejected(
                code = "preview_artifact_invalid",
                requestId = null,
                userAction = "retry_preview",
            ),
        )

    private companion object {
        const val MAX_PREVIEW_BYTES = 20L * 1_024L * 1_024L
    }
}
