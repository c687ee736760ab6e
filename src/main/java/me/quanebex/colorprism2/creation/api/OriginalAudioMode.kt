package me.quanebex.colorprism2.creation.api

/** Original audio handling mode. */
enum class OriginalAudioMode {
    KEEP,
    MUTE,
    /**
     * UNKNOWN makes the scene's setting read-only, and requests cannot send it.
     */
    UNKNOWN,
}
