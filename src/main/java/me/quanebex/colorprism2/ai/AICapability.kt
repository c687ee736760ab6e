/*
 * Lists the capabilities an AI model or provider can be tagged with, as serializable singleton
 * objects, so a `when` over the sealed type must cover every case.
 */
package me.quanebex.colorprism2.ai

import kotlinx.serialization.Serializable

@Serializable
sealed interface AICapability {
    @Serializable
    data object Chat : AICapability

    @Serializable
    data object Vision : AICapability

    @Serializable
    data object ToolUse : AICapability

    @Serializable
    data object StructuredJson : AICapability

    @Serializable
    data object CheapFast : AICapability

    @Serializable
    data object LongContext : AICapability
}
