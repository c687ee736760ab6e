package me.quanebex.colorprism2.creation.api

object OutputSettingsDefaults {
    /**
     * Default settings have no scene audio changes, final mix or ducking, and audio failure fails
     * the output.
     */
    fun p0(): OutputSettingsRequest = OutputSettingsRequest(
        audio = AudioSettingsRequest(
            originalAudioChanges = emptyList(),
            finalMix = null,
            ducking = AudioDuckingRequest.None,
            failurePolicy = AudioFailurePolicyRequest.FAIL_OUTPUT,
        ),
    )
}
