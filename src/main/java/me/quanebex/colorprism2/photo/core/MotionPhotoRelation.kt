/*
 * Pairs a derived manifest with the stored copy it describes.
 */
package me.quanebex.colorprism2.photo.core

data class MotionPhotoRelation(
    val manifest: MotionPhotoManifest,
    val dynamicCopy: CompletedMotionPhotoCopy,
)
