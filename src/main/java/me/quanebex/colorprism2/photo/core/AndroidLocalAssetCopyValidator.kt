/*
 * Checks that a copied local asset can really be decoded as an image, reading the whole copy on
 * the IO dispatcher. Assets that are not images pass without checks, and a copy that cannot be
 * opened fails. A known container that looks truncated fails before any decoding. Otherwise the
 * image is decoded downsampled: ImageDecoder is used from API P with partial images rejected, and
 * BitmapFactory is used below P. Each decoded bitmap is recycled once its size has been checked.
 */
package me.quanebex.colorprism2.photo.core

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

class AndroidLocalAssetCopyValidator(
    private val apiLevel: Int = Build.VERSION.SDK_INT,
) : LocalAssetCopyValidator {
    override suspend fun isValid(
        asset: LocalAsset,
        openCopy: suspend () -> InputStream?,
    ): Boolean = withContext(Dispatchers.IO) {
        if (asset.kind != SelectedMediaKind.IMAGE) {
            return@withContext true
        }

        val bytes = openCopy()?.use(InputStream::readBytes) ?: return@withContext false
        // The checks after the blocking read and after decoding throw if the caller was cancelled,
        // so a cancelled call never returns a result.
        ensureActive()
        if (ImageContainerIntegrity.isKnownContainer(bytes) && !ImageContainerIntegrity.isComplete(bytes)) {
            false
        } else {
            val isValid =
                if (apiLevel >= Build.VERSION_CODES.P) decodeStrictly(bytes) else decodeLegacy(bytes)
            ensureActive()
            isValid
        }
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun decodeStrictly(bytes: ByteArray): Boolean {
        return try {
            val bitmap = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(bytes))
            ) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSampleSize(sampleSize(info.size.width, info.size.height))
                // Returning false makes an incomplete image throw during decoding, and the
                // IOException catch below turns that into invalid.
                decoder.setOnPartialImageListener { false }
            }
            try {
                bitmap.width > 0 && bitmap.height > 0
            } finally {
                bitmap.recycle()
            }
        } catch (_: IOException) {
            false
        }
    }

    private fun decodeLegacy(bytes: ByteArray): Boolean {
        // The first pass reads only the dimensions, and bounds that are not positive mean the data
        // could not be parsed as an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return false
        try {
            return decoded.width > 0 && decoded.height > 0
        } finally {
            decoded.recycle()
        }
    }

    // Doubles the sample size until the longest edge fits within MAX_DECODE_EDGE.
    private fun sampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        // For example, 4000x3000 gives 4000/1 and then 4000/2 (both above 1024), and 4000/4 = 1000
        // fits, so the result is 4.
        while (maxOf(width, height) / sampleSize > MAX_DECODE_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private companion object {
        const val MAX_DECODE_EDGE = 1024
    }
}
