/*
 * Inline wrapper that keeps selection IDs apart from asset IDs and plain strings.
 */
package me.quanebex.colorprism2.photo.api

@JvmInline
value class PhotoSelectionId(
    val value: String,
)
