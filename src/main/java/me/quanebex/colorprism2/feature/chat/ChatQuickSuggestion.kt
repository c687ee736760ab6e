/*
 * Holds one suggestion chip: the label shown and the message sent.
 */
package me.quanebex.colorprism2.feature.chat

internal data class ChatQuickSuggestion(
    val label: String,
    val message: String,
)
