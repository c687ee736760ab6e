/*
 * Describes a video output spec whose defaults give a 1080x1920 (9:16) mp4 at 30 fps using h264
 * and aac; nothing checks aspectRatio against width and height.
 */
package me.quanebex.colorprism2.creation.api

data class OutputSpecRequest(
    val container: String = "mp4",
    val aspectRatio: String = "9:16",
    val width: Int = 1080,
    val height: Int = 1920,
    val fps: Int = 30,
    val videoCodec: String = "h264",
    val audioCodec: String = "aac"
)
