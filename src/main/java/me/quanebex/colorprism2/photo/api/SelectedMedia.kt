/*
 * Describes one chosen media item by source URI, display name and kind, with a MIME type that
 * defaults to null.
 */
package me.quanebex.colorprism2.photo.api

data class SelectedMedia(
    val sourceUri: String,
    val displayName: String,
    val kind: SelectedMediaKind,
    val mimeType: String? = null,
)
