/*
 * Serializable token counts with an optional cost; absent fields take their defaults.
 */
package me.quanebex.colorprism2.ai

import kotlinx.serialization.Serializable

@Serializable
data class Usage(
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val costUsd: Double? = null,
) {
    /**
     * Computed on each read, so it is not serialized.
     */
    val totalTokens: Int
        get() = promptTokens + completionTokens
}
