/*
 * Turns a local image or video into a small thumbnail and returns it as compressed bytes, with
 * null whenever anything cannot be read or decoded. decode is the entry point: it validates the
 * request, takes one of two shared decode permits, and on the IO dispatcher picks the image or
 * video path. Both paths pull streams from the caller's openCopy and finish in scaleToEdge. The
 * resulting bitmap is compressed and then recycled.
 */
package me.quanebex.colorprism2.photo.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import me.quanebex.colorprism2.photo.api.SelectedMediaKind

/**
 * Produces a single small, downsampled thumbnail for a local asset and returns it as
 * JPEG bytes, or PNG bytes when the bitmap has an alpha channel.
 */
internal object AndroidLocalAssetThumbnailDecoder {
    /** Upper bound for the longest edge of a produced thumbnail, in px. */
    private const val MAX_EDGE_PX: Int = 320

    /** Decodes at most this many requests at once. */
    private val decodeSlots = Semaphore(permits = 2)

    /**
     * openCopy must return a fresh stream on every call, because the image path opens the asset
     * twice.
     */
    suspend fun decode(
        kind: SelectedMediaKind,
        maxEdgePx: Int,
        openCopy: suspend () -> InputStream?,
    ): ByteArray? {
        if (maxEdgePx <= 0 || kind == SelectedMediaKind.UNKNOWN) return null
        // Caps the caller's edge, so 1000 becomes 320 while 100 stays 100.
        val edge = maxEdgePx.coerceAtMost(MAX_EDGE_PX)
        // The permit is held across the whole IO block, so a third concurrent caller suspends
        // until one of the two decodes finishes.
        decodeSlots.withPermit {
            return withContext(Dispatchers.IO) {
                try {
                    val bitmap = when (kind) {
                        SelectedMediaKind.IMAGE -> decodeImage(edge, openCopy)
                        SelectedMediaKind.VIDEO -> decodeVideo(edge, openCopy)
                        SelectedMediaKind.UNKNOWN -> null
                    } ?: return@withContext null

                    val bytes = try {
                        ByteArrayOutputStream().use { out ->
                            val format = if (bitmap.hasAlpha()) {
                                Bitmap.CompressFormat.PNG
                            } else {
                                Bitmap.CompressFormat.JPEG
                            }
                            // A false result from compress yields null rather than partial bytes;
                            // PNG ignores the quality value.
                            if (bitmap.compress(format, THUMBNAIL_QUALITY, out)) out.toByteArray() else null
                        }
                    } finally {
                        // Runs even if compress throws, so the native pixel memory is always
                        // released.
                        bitmap.recycle()
                    }
                    bytes
                } catch (cause: CancellationException) {
                    // Rethrown so coroutine cancellation is not swallowed by the general Exception
                    // catch below.
                    throw cause
                } catch (e: Exception) {
                    // Any failure while decoding or compressing yields no thumbnail.
                    null
                }
            }
        }
    }

    /** Decodes with `inSampleSize` derived from the declared dimensions so only a small bitmap is allocated. */
    private suspend fun decodeImage(edge: Int, openCopy: suspend () -> InputStream?): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only decode consumes this stream, which is why a second stream is opened for
        // the real decode.
        val boundsStream = openCopy() ?: return null
        boundsStream.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubles until the long edge is within twice the target. For example, 4000x3000 at edge
        // 320 goes 4000, 2000, 1000, then 500, which gives sampleSize 8.
        while (max(bounds.outWidth, bounds.outHeight) / sampleSize > edge * 2) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = openCopy()?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // Finishes the sampled result, for example about 500x375, down to exactly 320x240.
        return scaleToEdge(decoded, edge)
    }

    private suspend fun decodeVideo(edge: Int, openCopy: suspend () -> InputStream?): Bitmap? {
        // MediaMetadataRetriever needs a file descriptor, so only file-backed streams can be used.
        val stream = openCopy() ?: return null
        // Only file-backed streams expose a descriptor; any other stream is closed here and no
        // thumbnail is produced.
        if (stream !is FileInputStream) {
            stream.close()
            return null
        }

        return stream.use { input ->
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(input.fd)
                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: edge
                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: edge
                // At least 1, so a reported zero size cannot divide by zero.
                val longEdge = max(width, height).coerceAtLeast(1)
                // Long arithmetic avoids overflow. For example, 1920x1080 at edge 320 gives a
                // target of 320x180.
                val targetWidth = (width * edge.toLong() / longEdge).toInt().coerceAtLeast(1)
                val targetHeight = (height * edge.toLong() / longEdge).toInt().coerceAtLeast(1)
                // Grabs a representative sync frame, scaled by the retriever where the API allows it.
                val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        -1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        targetWidth,
                        targetHeight,
                    )
                } else {
                    retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } ?: return null
                // The older API returns a full-size frame, so this step also handles that case.
                scaleToEdge(frame, edge)
            } finally {
                // Released in finally so the retriever's native resources are freed even when
                // extraction throws.
                retriever.release()
            }
        }
    }

    private fun scaleToEdge(bitmap: Bitmap, edge: Int): Bitmap {
        val longEdge = max(bitmap.width, bitmap.height)
        // Smaller bitmaps are returned unchanged and are never upscaled.
        if (longEdge <= edge) return bitmap
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width.toLong() * edge / longEdge).toInt().coerceAtLeast(1),
            (bitmap.height.toLong() * edge / longEdge).toInt().coerceAtLeast(1),
            true,
        )
        // The input is recycled only when a new scaled copy replaces it.
        bitmap.recycle()
        return scaled
    }

    private const val THUMBNAIL_QUALITY: Int = 85
}
