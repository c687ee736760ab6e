/*
 * Decides whether an image's bytes carry an embedded motion video by scanning the whole file,
 * decoded as text, for XMP-style attributes. derive first needs the motion-photo marker. It then
 * takes the Length of the first MP4 MotionPhoto container item, or else the legacy
 * MicroVideoOffset value, and reads that number as the video length counted back from the end of
 * the file. The result is Dynamic (a manifest, a copy of the video bytes and their SHA-256), a
 * StaticFallback with a reason code, or NotMotionPhoto.
 */
package me.quanebex.colorprism2.photo.core

import java.security.MessageDigest
import kotlin.text.Charsets

internal object MotionPhotoDeriver {
    private val MOTION_PHOTO_MARKER = Regex(
        pattern = """(?:GCamera|Camera):MotionPhoto\s*=\s*[\"']1[\"']""",
        options = setOf(RegexOption.IGNORE_CASE)
    )
    private val PRESENTATION_TIMESTAMP_KEYS = listOf(
        "GCamera:MotionPhotoPresentationTimestampUs",
        "Camera:MotionPhotoPresentationTimestampUs"
    )
    private val ORIENTATION_KEYS = listOf("tiff:Orientation", "Orientation")
    private val LEGACY_OFFSET_KEYS = listOf("GCamera:MicroVideoOffset", "Camera:MicroVideoOffset")
    private val CONTAINER_ITEM = Regex(
        pattern = """<\s*(?:Container:)?Item\b[^>]*>""",
        options = setOf(RegexOption.IGNORE_CASE)
    )

    fun derive(bytes: ByteArray): MotionPhotoDerivationResult {
        // ISO-8859-1 maps every byte to exactly one char, so decoding cannot fail and char
        // positions equal byte positions.
        val metadata = bytes.toString(Charsets.ISO_8859_1)
        if (!MOTION_PHOTO_MARKER.containsMatchIn(metadata)) {
            return MotionPhotoDerivationResult.NotMotionPhoto
        }

        val presentationTimestampUs = metadata.attribute(PRESENTATION_TIMESTAMP_KEYS)?.toLongOrNull()
        // A missing or non-numeric value, or one outside 1..8, gives 0 degrees; for example, EXIF
        // value 6 becomes 90.
        val orientationDegrees = metadata.attribute(ORIENTATION_KEYS)?.toIntOrNull()
            ?.takeIf { it in 1..8 }?.exifOrientationDegrees() ?: 0
        val containerVideoLength = metadata.containerVideoLength()
        val legacyOffset = metadata.attribute(LEGACY_OFFSET_KEYS)?.toLongOrNull()
        // The container length wins when both are present, and the legacy value is also used as a
        // length from the end.
        val dynamicLength = containerVideoLength ?: legacyOffset
        if (dynamicLength == null || dynamicLength <= 0) {
            return MotionPhotoDerivationResult.StaticFallback("dynamic_metadata_missing")
        }

        // For a 10,000-byte file and a length of 2,500, the offset is 7,500 and the end is 10,000;
        // offset <= 0 rejects a length that would leave no still image in front of the video.
        val offset = bytes.size.toLong() - dynamicLength
        val end = offset + dynamicLength
        if (offset <= 0 || end > bytes.size || offset >= end) {
            return MotionPhotoDerivationResult.StaticFallback("dynamic_range_out_of_bounds")
        }
        // copyOfRange takes Int indexes, so the length must fit in an Int.
        if (dynamicLength > Int.MAX_VALUE) {
            return MotionPhotoDerivationResult.StaticFallback("dynamic_range_too_large")
        }

        val dynamicBytes = bytes.copyOfRange(offset.toInt(), end.toInt())
        return MotionPhotoDerivationResult.Dynamic(
            manifest = MotionPhotoManifest(
                format = if (containerVideoLength != null) {
                    MotionPhotoFormat.CONTAINER_XMP
                } else {
                    MotionPhotoFormat.LEGACY_MICRO_VIDEO_OFFSET
                },
                dynamicOffsetBytes = offset,
                dynamicLengthBytes = dynamicLength,
                presentationTimestampUs = presentationTimestampUs,
                orientationDegrees = orientationDegrees
            ),
            videoBytes = dynamicBytes,
            dynamicSha256 = sha256(dynamicBytes)
        )
    }

    // Only the first MP4 "MotionPhoto" item is considered; its Length decides the result.
    private fun String.containerVideoLength(): Long? {
        // Attributes are read only inside each matched tag's text, and an item with no Mime or
        // Semantic attribute is skipped.
        val motionItem = CONTAINER_ITEM.findAll(this)
            .map { it.value }
            .toList()
            .firstOrNull { item ->
            val mime = item.attribute(listOf("Item:Mime", "Mime")) ?: return@firstOrNull false
            val semantic = item.attribute(listOf("Item:Semantic", "Semantic")) ?: return@firstOrNull false
            mime.equals("video/mp4", ignoreCase = true) && semantic.equals("MotionPhoto", ignoreCase = true)
            } ?: return null
        // A missing or non-numeric Length gives null, and derive then uses the legacy key.
        return motionItem.attribute(listOf("Item:Length", "Length"))?.toLongOrNull()
    }

    /**
     * Keys are tried in list order, and the first quoted non-empty value found anywhere in the
     * string is returned, matched case-insensitively. A bare key such as "Length" also matches
     * inside a prefixed one.
     */
    private fun String.attribute(keys: List<String>): String? {
        keys.forEach { key ->
            val escaped = Regex.escape(key)
            val value = Regex("""(?:$escaped)\s*=\s*[\"']([^\"']+)[\"']""", RegexOption.IGNORE_CASE)
                .find(this)
                ?.groupValues
                ?.get(1)
            if (value != null) return value
        }
        return null
    }

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Produces 64 lowercase hex characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Mirrored orientations 5, 4 and 7 map to the same rotation as 6, 3 and 8, so the mirroring is
     * dropped.
     */
    private fun Int.exifOrientationDegrees(): Int = when (this) {
        6, 5 -> 90
        3, 4 -> 180
        8, 7 -> 270
        else -> 0
    }
}
