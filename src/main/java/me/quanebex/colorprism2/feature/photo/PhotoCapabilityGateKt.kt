/*
 * Maps a capability snapshot to a photo gate and each gate to its user-facing notice.
 */
package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.creation.api.CapabilityFeature
import me.quanebex.colorprism2.creation.api.CapabilitySnapshot

fun CapabilitySnapshot.toPhotoCapabilityGate(): PhotoCapabilityGate = when {
    // Checked first, so read-only wins even when both features are on.
    isReadOnly() -> PhotoCapabilityGate.READ_ONLY
    feature(CapabilityFeature.ASSET_UNDERSTANDING) && feature(CapabilityFeature.IDEA_GENERATION) -> PhotoCapabilityGate.ALLOWED
    else -> PhotoCapabilityGate.DISABLED
}

fun PhotoCapabilityGate.message(): String = when (this) {
    // Allowed needs no notice, so its text is empty.
    PhotoCapabilityGate.ALLOWED -> ""
    PhotoCapabilityGate.DISABLED -> "当前故事理解或创意服务暂不可用"
    PhotoCapabilityGate.READ_ONLY -> "当前版本只读，请升级后再创作"
    PhotoCapabilityGate.UNAVAILABLE -> "正在确认故事服务能力，请稍后重试"
}
