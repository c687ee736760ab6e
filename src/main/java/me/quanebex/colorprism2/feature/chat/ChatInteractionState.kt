/*
 * Keeps the chat's in-flight state as an immutable value, so every method returns a changed copy
 * and callers must keep the result. A send starts in addOptimisticMessage, which shows the user's
 * text at once and opens a pending assistant reply for that operation id. markDelivery then
 * records the transport outcome, and reduce folds streamed planning events into the pending reply
 * until a terminal event ends it. reconcileWorkspace drops optimistic messages once the workspace
 * reports them delivered. settledOperationIds is shared by these steps, so late or replayed input
 * for a finished operation changes nothing.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.MessageReference

data class ChatInteractionState(
    val optimisticMessages: List<OptimisticChatMessage> = emptyList(),
    val assistantPending: PendingAssistantMessage? = null,
    val awaitingWorkspaceRevision: Long? = null,
    val settledOperationIds: Set<ClientOperationId> = emptySet(),
) {
    /**
     * Adding a message is idempotent per id: a settled id, or one already in the list, returns
     * this unchanged, so sending the same id twice adds no duplicate.
     */
    fun addOptimisticMessage(
        clientOperationId: ClientOperationId,
        text: String,
        references: List<MessageReference>,
    ): ChatInteractionState {
        if (clientOperationId in settledOperationIds || optimisticMessages.any {
                it.clientOperationId == clientOperationId
            }
        ) return this
        val message = OptimisticChatMessage(
            clientOperationId = clientOperationId,
            text = text,
            references = references.distinct(),
            delivery = OptimisticDelivery.SENDING,
        )
        // A new send replaces any pending reply, even one for another id, and clears the awaited
        // revision from an earlier completion.
        return copy(
            optimisticMessages = optimisticMessages + message,
            assistantPending = PendingAssistantMessage(clientOperationId),
            awaitingWorkspaceRevision = null,
        )
    }

    /**
     * Every message with the id gets the new delivery. Only FAILED clears the pending reply, and
     * only when that reply belongs to the same operation.
     */
    fun markDelivery(
        clientOperationId: ClientOperationId,
        delivery: OptimisticDelivery,
    ): ChatInteractionState = copy(
        optimisticMessages = optimisticMessages.map { message ->
            if (message.clientOperationId == clientOperationId) message.copy(delivery = delivery) else message
        },
        assistantPending = if (
            delivery == OptimisticDelivery.FAILED && assistantPending?.clientOperationId == clientOperationId
        ) {
            null
        } else {
            assistantPending
        },
    )

    fun restorePending(clientOperationId: ClientOperationId): ChatInteractionState {
        // A placeholder is reopened only when no pending reply exists at all and the id has not
        // settled. It starts in READING_STORY.
        if (assistantPending != null || clientOperationId in settledOperationIds) return this
        return copy(
            assistantPending = PendingAssistantMessage(
                clientOperationId = clientOperationId,
                phase = PlanningPhase.READING_STORY,
            ),
        )
    }

    fun reduce(event: PlanningStreamEvent): ChatInteractionState {
        // Completed, Failed and Canceled all add their id to the settled set, so this check drops
        // any later event for that operation.
        if (event.clientOperationId in settledOperationIds) return this
        // When no reply is pending, the first event for an unsettled id opens one on the fly.
        val current = assistantPending ?: PendingAssistantMessage(clientOperationId = event.clientOperationId)
        // Events for an operation other than the pending one are ignored, and sequences must
        // strictly increase. For example, with lastSequence 5, events numbered 4 or 5 are dropped
        // and 6 is applied.
        if (current.clientOperationId != event.clientOperationId || event.sequence <= current.lastSequence) return this
        return when (event) {
            is PlanningStreamEvent.PhaseChanged -> copy(
                assistantPending = current.copy(
                    phase = event.phase,
                    lastSequence = event.sequence,
                ),
            )
            is PlanningStreamEvent.TextDelta -> if (event.validated) {
                // A validated delta appends to the text and moves the phase to WRITING_REPLY.
                copy(
                    assistantPending = current.copy(
                        phase = PlanningPhase.WRITING_REPLY,
                        text = current.text + event.delta,
                        lastSequence = event.sequence,
                    ),
                )
            } else {
                // An unvalidated event is skipped without advancing lastSequence, so a later event
                // can still use that sequence number.
                this
            }
            is PlanningStreamEvent.TextSnapshot -> if (event.validated) {
                // A snapshot replaces the whole text. Text "ab" followed by snapshot "abc" yields
                // "abc", not "ababc".
                copy(
                    assistantPending = current.copy(
                        phase = PlanningPhase.WRITING_REPLY,
                        text = event.content,
                        lastSequence = event.sequence,
                    ),
                )
            } else {
                this
            }
            is PlanningStreamEvent.ToolStarted -> copy(
                assistantPending = current.withActivity(
                    event.activityId,
                    event.activityCode,
                    AgentActivityOutcome.RUNNING,
                    event.sequence,
                ),
            )
            is PlanningStreamEvent.ToolCompleted -> copy(
                assistantPending = current.withActivity(
                    event.activityId,
                    event.activityCode,
                    event.outcome,
                    event.sequence,
                ),
            )
            is PlanningStreamEvent.Completed -> copy(
                optimisticMessages = optimisticMessages.map { message ->
                    if (message.clientOperationId == event.clientOperationId) {
                        // Completion marks the matching message SENT, clears the pending reply and
                        // stores the workspace revision to reconcile against.
                        message.copy(delivery = OptimisticDelivery.SENT)
                    } else {
                        message
                    }
                },
                assistantPending = null,
                awaitingWorkspaceRevision = event.workspaceRevision,
                settledOperationIds = settledOperationIds + event.clientOperationId,
            )
            is PlanningStreamEvent.Failed,
            is PlanningStreamEvent.Canceled,
            -> copy(
                assistantPending = null,
                settledOperationIds = settledOperationIds + event.clientOperationId,
            )
        }
    }

    /**
     * Only the optimistic list is filtered here. The pending reply, settled ids and awaited
     * revision stay as they are.
     */
    fun reconcileWorkspace(
        deliveredOperationIds: Set<ClientOperationId>,
    ): ChatInteractionState = copy(
        optimisticMessages = optimisticMessages.filterNot { it.clientOperationId in deliveredOperationIds },
    )
}
