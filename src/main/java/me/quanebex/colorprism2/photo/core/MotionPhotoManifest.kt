/*
 * Gives the byte position of the embedded video plus playback hints; hasAudio stays null unless a
 * caller sets it.
 */
package me.quanebex.colorprism2.photo.core

data class MotionPhotoManifest(
    val format: MotionPhotoFormat,
    val dynamicOffsetBytes: Long,
    val dynamicLengthBytes: Long,
    val presentationTimestampUs: Long?,
    val orientationDegrees: Int,
    val hasAudio: Boolean? = null,
)
