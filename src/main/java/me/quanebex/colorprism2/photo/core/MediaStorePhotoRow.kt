/*
 * Holds the fields of one media row before it is mapped into a PhotoIndex, and its tags default to
 * an empty list.
 */
package me.quanebex.colorprism2.photo.core

import kotlin.time.Instant
import me.quanebex.colorprism2.photo.api.model.Tag

data class MediaStorePhotoRow(
    val id: Long,
    val contentUri: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val capturedAt: Instant?,
    val mediaType: Int,
    val tags: List<Tag> = emptyList(),
) {
    /**
     * The mapper keeps only IMAGE and VIDEO rows, so AUDIO rows never reach the index.
     */
    companion object {
        const val MEDIA_TYPE_IMAGE = 1
        const val MEDIA_TYPE_AUDIO = 2
        const val MEDIA_TYPE_VIDEO = 3
    }
}
