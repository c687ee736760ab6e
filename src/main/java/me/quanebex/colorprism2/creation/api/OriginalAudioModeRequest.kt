package me.quanebex.colorprism2.creation.api

/** Original audio edits accepted in requests. */
enum class OriginalAudioModeRequest {
    /**
     * There is no UNKNOWN here, so edits can only set KEEP or MUTE.
     */
    KEEP,
    MUTE,
}
