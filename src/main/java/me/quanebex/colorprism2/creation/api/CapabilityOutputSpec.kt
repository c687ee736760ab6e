/*
 * Describes the video output format and checks it against P0, the single preset in the companion
 * object, which is 1080x1920 9:16 mp4 at 30 fps with h264 and aac.
 */
package me.quanebex.colorprism2.creation.api

data class CapabilityOutputSpec(
    val container: String,
    val aspectRatio: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val videoCodec: String,
    val audioCodec: String,
) {
    /**
     * Data class equality compares all seven fields, so a spec matching P0 except for fps 60 still
     * returns true.
     */
    fun isReadOnly(): Boolean = this != P0

    companion object {
        val P0 = CapabilityOutputSpec(
            container = "mp4",
            aspectRatio = "9:16",
            width = 1080,
            height = 1920,
            fps = 30,
            videoCodec = "h264",
            audioCodec = "aac",
        )
    }
}
