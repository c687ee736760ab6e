package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CapabilitySnapshot
import me.quanebex.colorprism2.creation.api.CreationFailure

/**
 * Tracks the capability data: loading, not configured, loaded with a snapshot, or failed with a
 * reason; only Ready carries a snapshot to read.
 */
sealed interface ChatCapabilityState {
    data object Loading : ChatCapabilityState
    data object Unconfigured : ChatCapabilityState
    data class Ready(val snapshot: CapabilitySnapshot) : ChatCapabilityState
    data class Failed(val reason: CreationFailure) : ChatCapabilityState
}
