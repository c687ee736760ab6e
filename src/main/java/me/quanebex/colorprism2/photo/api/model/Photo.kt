/*
 * Describes one photo as a serializable record that requires only an id and a content URI.
 */
package me.quanebex.colorprism2.photo.api.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when the other fields are absent.
 */
@Serializable
data class Photo(
    val id: PhotoId,
    val contentUri: String,
    val capturedAt: Instant? = null,
    val exif: Exif = Exif.EMPTY,
    val width: Int = 0,
    val height: Int = 0,
    val sizeBytes: Long = 0L,
    val displayName: String = "",
    val mimeType: String = "image/jpeg",
)
