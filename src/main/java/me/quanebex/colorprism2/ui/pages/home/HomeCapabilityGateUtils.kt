/*
 * Maps a capability snapshot to a home gate and gives each gate a user-facing message. JvmName
 * exposes these top-level functions to Java as HomeCapabilityGateKt.
 */
@file:JvmName("HomeCapabilityGateKt")

package me.quanebex.colorprism2.ui.pages.home

import me.quanebex.colorprism2.creation.api.CapabilityFeature
import me.quanebex.colorprism2.creation.api.CapabilitySnapshot

internal fun CapabilitySnapshot.toHomeCapabilityGate(): HomeCapabilityGate {
    return when {
        // Read-only is checked first, so it wins even when both features are on. This function
        // never returns UNAVAILABLE.
        isReadOnly() -> HomeCapabilityGate.READ_ONLY
        feature(CapabilityFeature.ASSET_UNDERSTANDING) &&
            feature(CapabilityFeature.IDEA_GENERATION) -> {
            HomeCapabilityGate.ALLOWED
        }
        else -> HomeCapabilityGate.DISABLED
    }
}

internal fun HomeCapabilityGate.message(): String {
    return when (this) {
        HomeCapabilityGate.ALLOWED -> ""
        HomeCapabilityGate.DISABLED -> "当前故事理解或创意服务暂不可用"
        HomeCapabilityGate.READ_ONLY -> "当前版本只读，请升级后再创作"
        HomeCapabilityGate.UNAVAILABLE -> "正在确认故事服务能力，请稍后重试"
    }
}
