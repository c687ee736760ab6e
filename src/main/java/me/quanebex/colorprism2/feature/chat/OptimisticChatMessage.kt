/*
 * Pairs a message's text and references with its client operation id and an OptimisticDelivery
 * status.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageReference

data class OptimisticChatMessage(
    val clientOperationId: ClientOperationId,
    val text: String,
    val references: List<MessageReference>,
    val delivery: OptimisticDelivery,
)
