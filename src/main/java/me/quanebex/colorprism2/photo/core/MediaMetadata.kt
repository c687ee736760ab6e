/*
 * Describes a selected media item by display name, kind and optional MIME type.
 */
package me.quanebex.colorprism2.photo.core

import me.quanebex.colorprism2.photo.api.SelectedMediaKind

data class MediaMetadata(
    val displayName: String,
    val kind: SelectedMediaKind,
    val mimeType: String? = null,
)
