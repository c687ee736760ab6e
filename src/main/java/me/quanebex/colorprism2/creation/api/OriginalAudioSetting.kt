/*
 * Holds one scene's original audio mode, its raw mode text and its gain.
 */
package me.quanebex.colorprism2.creation.api

/** Per-scene original audio state. */
data class OriginalAudioSetting(
    val sceneId: SceneId,
    val mode: OriginalAudioMode,
    val rawMode: String,
    val gainDb: Double,
) {
    /**
     * Read-only when the mode is UNKNOWN, or the gain is NaN, infinite or outside -60..12 (for
     * example, 15.0).
     */
    val isReadOnly: Boolean
        get() = mode == OriginalAudioMode.UNKNOWN || gainDb.isNaN() || gainDb.isInfinite() || gainDb !in -60.0..12.0
}
