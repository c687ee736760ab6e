/*
 * Turns capability inputs into one gate each for story video, BGM and image preview, and gives
 * each gate a fixed user message. A loaded snapshot gives READ_ONLY for all three when it is
 * read-only; otherwise each feature is ALLOWED or DISABLED by its own flag. The wrapper state adds
 * the loading, failed and unconfigured cases on top of that.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CapabilityFeature
import me.quanebex.colorprism2.creation.api.CapabilitySnapshot

fun CapabilitySnapshot.toChatCapabilityDecision(): ChatCapabilityDecision {
    // Read-only overrides every feature flag, so no feature is ALLOWED in that case.
    if (isReadOnly()) {
        return ChatCapabilityDecision(
            storyVideo = ChatCapabilityGate.READ_ONLY,
            bgm = ChatCapabilityGate.READ_ONLY,
            imagePreview = ChatCapabilityGate.READ_ONLY,
        )
    }
    return ChatCapabilityDecision(
        storyVideo =
            if (feature(CapabilityFeature.STORY_VIDEO)) {
                ChatCapabilityGate.ALLOWED
            } else {
                ChatCapabilityGate.DISABLED
            },
        bgm =
            if (feature(CapabilityFeature.BGM)) {
                ChatCapabilityGate.ALLOWED
            } else {
                ChatCapabilityGate.DISABLED
            },
        imagePreview =
            if (feature(CapabilityFeature.IMAGE_PREVIEW)) {
                ChatCapabilityGate.ALLOWED
            } else {
                ChatCapabilityGate.DISABLED
            },
    )
}

fun ChatCapabilityState.toChatCapabilityDecision(): ChatCapabilityDecision =
    when (this) {
        // With no capability source configured, every feature is allowed rather than blocked.
        ChatCapabilityState.Unconfigured -> ChatCapabilityDecision(
            storyVideo = ChatCapabilityGate.ALLOWED,
            bgm = ChatCapabilityGate.ALLOWED,
            imagePreview = ChatCapabilityGate.ALLOWED,
        )

        // While loading or after a failure, every feature is UNAVAILABLE, and the failure reason
        // is not read.
        ChatCapabilityState.Loading,
        is ChatCapabilityState.Failed,
        -> ChatCapabilityDecision(
            storyVideo = ChatCapabilityGate.UNAVAILABLE,
            bgm = ChatCapabilityGate.UNAVAILABLE,
            imagePreview = ChatCapabilityGate.UNAVAILABLE,
        )

        is ChatCapabilityState.Ready -> snapshot.toChatCapabilityDecision()
    }

fun ChatUiState.capabilityDecision(): ChatCapabilityDecision = capabilityState.toChatCapabilityDecision()

/**
 * ALLOWED gives an empty string, and each of the other gates gives its own fixed message.
 */
fun ChatCapabilityGate.message(): String = when (this) {
    ChatCapabilityGate.ALLOWED -> ""
    ChatCapabilityGate.DISABLED -> "视频生成功能当前不可用"
    ChatCapabilityGate.READ_ONLY -> "当前版本只读，请升级后再操作"
    ChatCapabilityGate.UNAVAILABLE -> "正在确认服务能力，请稍后重试"
}
