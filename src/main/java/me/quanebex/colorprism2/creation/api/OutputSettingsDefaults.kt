package me.quanebex.colorprism2.creation.api

object OutputSettingsDefaults {
    /**
     * Default settings have no scene audio changes, BGM or ducking, and audio failure fails
     * the output.
     */
    fun defaultRequest(): OutputSettingsRequest = OutputSettingsRequest(
        audio = AudioSettingsRequest(
            originalAudio = emptyList(),
            bgm = null,
            ducking = AudioDuckingRequest.None,
            failurePolicy = AudioFailurePolicyRequest.FAIL_OUTPUT,
        ),
    )
}
