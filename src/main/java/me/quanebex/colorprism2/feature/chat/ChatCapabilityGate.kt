package me.quanebex.colorprism2.feature.chat

/**
 * The outcome for one chat feature; ALLOWED is the only value treated as enabled.
 */
enum class ChatCapabilityGate {
    ALLOWED,
    DISABLED,
    READ_ONLY,
    UNAVAILABLE,
}
