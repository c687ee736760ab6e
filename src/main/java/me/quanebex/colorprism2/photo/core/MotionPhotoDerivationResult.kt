/*
 * Deriving a motion photo gives either a dynamic result with manifest, video bytes and hash, a
 * static fallback with a reason, or a not-a-motion-photo outcome.
 */
package me.quanebex.colorprism2.photo.core

sealed interface MotionPhotoDerivationResult {
    data class Dynamic(
        val manifest: MotionPhotoManifest,
        val videoBytes: ByteArray,
        val dynamicSha256: String,
    ) : MotionPhotoDerivationResult {
        // Video bytes are compared by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            other is Dynamic &&
                manifest == other.manifest &&
                videoBytes.contentEquals(other.videoBytes) &&
                dynamicSha256 == other.dynamicSha256

        /**
         * The hash leaves out dynamicSha256 but still agrees with equals, because equal objects
         * share the same manifest and bytes.
         */
        override fun hashCode(): Int = manifest.hashCode() * 31 + videoBytes.contentHashCode()
    }

    data class StaticFallback(
        val reason: String,
    ) : MotionPhotoDerivationResult

    data object NotMotionPhoto : MotionPhotoDerivationResult
}
