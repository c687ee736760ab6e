package me.quanebex.colorprism2.feature.chat

/**
 * Only ALLOWED counts as enabled for generation or opening BGM, and image preview defaults to
 * DISABLED when it is not passed.
 */
data class ChatCapabilityDecision(
    val storyVideo: ChatCapabilityGate,
    val bgm: ChatCapabilityGate,
    val imagePreview: ChatCapabilityGate = ChatCapabilityGate.DISABLED,
) {
    val canRequestGeneration: Boolean
        get() = storyVideo == ChatCapabilityGate.ALLOWED

    val canOpenBgm: Boolean
        get() = bgm == ChatCapabilityGate.ALLOWED
}
