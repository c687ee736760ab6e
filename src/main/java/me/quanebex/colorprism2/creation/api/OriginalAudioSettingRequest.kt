package me.quanebex.colorprism2.creation.api

/** Per-scene original audio update request. */
data class OriginalAudioSettingRequest(
    val sceneId: SceneId,
    val mode: OriginalAudioModeRequest,
    val gainDb: Double,
)
