/*
 * Tracks an assistant reply by operation id, starting at RECEIVED with empty text, sequence zero
 * and no activities.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId

data class PendingAssistantMessage(
    val clientOperationId: ClientOperationId,
    val phase: PlanningPhase = PlanningPhase.RECEIVED,
    val text: String = "",
    val lastSequence: Long = 0L,
    val activities: List<AgentActivity> = emptyList(),
)
