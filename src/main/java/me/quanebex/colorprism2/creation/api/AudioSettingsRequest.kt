/*
 * Holds a requested audio mix of original scene audio, optional background music, ducking, failure
 * policy and output levels. It counts as read-only when any marker exists or ducking is Unknown.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSettingsRequest(
    val originalAudio: List<OriginalAudioSettingRequest>,
    val bgm: BgmSettingRequest?,
    val ducking: AudioDuckingRequest,
    val failurePolicy: AudioFailurePolicyRequest,
    val targetLufs: Double = -16.0,
    val truePeakDbtp: Double = -1.0,
    val readOnlyMarkers: List<AudioSettingReadOnlyMarker> = emptyList(),
) {
    val isReadOnly: Boolean
        get() = readOnlyMarkers.isNotEmpty() || ducking is AudioDuckingRequest.Unknown
}
