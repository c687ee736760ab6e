/*
 * Says which metadata key supplied the embedded video's length.
 */
package me.quanebex.colorprism2.photo.core

enum class MotionPhotoFormat {
    CONTAINER_XMP,
    LEGACY_MICRO_VIDEO_OFFSET
}
