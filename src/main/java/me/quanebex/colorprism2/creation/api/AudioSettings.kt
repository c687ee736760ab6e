/*
 * Bundles a project's audio settings and decides whether they count as read-only.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSettings(
    val originalAudio: List<OriginalAudioSetting>,
    val bgm: BgmSetting?,
    val ducking: AudioDucking,
    val failurePolicy: AudioFailurePolicy,
    val rawFailurePolicy: String,
    val targetLufs: Double,
    val truePeakDbtp: Double,
) {
    fun isReadOnly(): Boolean {
        // True if any part flags itself read-only, the policy is UNKNOWN, the levels are not
        // exactly -16.0 and -1.0, there is no bgm but there is ducking or a non-FAIL_OUTPUT
        // policy, or automatic ducking has no KEEP track.
        return originalAudio.any(OriginalAudioSetting::isReadOnly) ||
                bgm?.isReadOnly == true ||
                ducking.isReadOnly ||
                failurePolicy == AudioFailurePolicy.UNKNOWN ||
                targetLufs != -16.0 ||
                truePeakDbtp != -1.0 ||
                (
                    bgm == null &&
                        (ducking !is AudioDucking.None || failurePolicy != AudioFailurePolicy.FAIL_OUTPUT)
                ) ||
                ducking is AudioDucking.Automatic && originalAudio.none { it.mode == OriginalAudioMode.KEEP }
    }
}
