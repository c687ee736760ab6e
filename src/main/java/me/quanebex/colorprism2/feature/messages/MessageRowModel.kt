/*
 * Holds a notification together with its display title and supporting text.
 */
package me.quanebex.colorprism2.feature.messages

import me.quanebex.colorprism2.creation.api.CreationNotification

data class MessageRowModel(
    val notification: CreationNotification,
    val title: String,
    val supportingText: String,
)
