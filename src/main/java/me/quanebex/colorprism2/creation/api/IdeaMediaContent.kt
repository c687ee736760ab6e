/*
 * Models an idea's media as a closed set of three variants, each reporting its media type: a
 * preview found by key, an image held as bytes, or a video fetched by URL.
 */
package me.quanebex.colorprism2.creation.api

sealed interface IdeaMediaContent {
    val mediaType: IdeaMediaType

    data class BundledPreview(
        val previewKey: String,
        override val mediaType: IdeaMediaType
    ) : IdeaMediaContent

    /**
     * Data-class equality compares bytes by array reference, not by content.
     */
    data class RemoteImage(
        val assetId: String,
        val bytes: ByteArray,
        val mimeType: String,
        override val mediaType: IdeaMediaType = IdeaMediaType.IMAGE
    ) : IdeaMediaContent

    /**
     * The expiry is kept as a plain string.
     */
    data class RemoteVideo(
        val assetId: String,
        val url: String,
        val mimeType: String,
        val expiresAt: String,
        val contentLength: Long,
        val rangeSupported: Boolean,
        override val mediaType: IdeaMediaType = IdeaMediaType.VIDEO
    ) : IdeaMediaContent
}
