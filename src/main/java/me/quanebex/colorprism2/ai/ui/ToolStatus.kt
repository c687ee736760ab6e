/*
 * Enumerates tool call states, each serialized under a lowercase name such as "failed".
 */
package me.quanebex.colorprism2.ai.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ToolStatus {
    @SerialName("pending") PENDING,
    @SerialName("running") RUNNING,
    @SerialName("succeeded") SUCCEEDED,
    @SerialName("failed") FAILED,
}
