package me.quanebex.colorprism2.creation.api

/** Output settings: audio, output spec and read-only markers. */
data class OutputSettingsRequest(
    val audio: AudioSettingsRequest,
    val outputSpec: OutputSpecRequest = OutputSpecRequest(),
    val readOnlyMarkers: List<AudioSettingReadOnlyMarker> = emptyList(),
) {
    /**
     * Any read-only marker, or read-only audio settings, makes the whole request read-only.
     */
    val isReadOnly: Boolean
        get() = readOnlyMarkers.isNotEmpty() || audio.isReadOnly
}
