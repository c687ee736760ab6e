/*
 * Defines the closed set of events a planning stream can emit; every variant carries the same
 * operation id and sequence number alongside its own payload. Consumers can branch over the
 * variants with an exhaustive when. Text arrives either as a fragment or as whole content. Tool
 * activity comes as a start record and a completion record that share activityId and activityCode.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId

/**
 * Because the interface is sealed, adding a variant makes every exhaustive when expression without
 * an else branch fail to compile until the new case is handled.
 */
sealed interface PlanningStreamEvent {
    val clientOperationId: ClientOperationId
    val sequence: Long

    data class PhaseChanged(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val phase: PlanningPhase,
    ) : PlanningStreamEvent

    data class TextDelta(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val delta: String,
        val validated: Boolean,
    ) : PlanningStreamEvent

    data class TextSnapshot(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val content: String,
        val validated: Boolean,
    ) : PlanningStreamEvent

    data class ToolStarted(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val activityId: String,
        val activityCode: String,
    ) : PlanningStreamEvent

    /**
     * This has the same fields as ToolStarted plus the outcome.
     */
    data class ToolCompleted(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val activityId: String,
        val activityCode: String,
        val outcome: AgentActivityOutcome,
    ) : PlanningStreamEvent

    /**
     * workspaceRevision is nullable, so callers must handle completion without a revision.
     */
    data class Completed(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val workspaceRevision: Long?,
    ) : PlanningStreamEvent

    /**
     * Callers must pass errorCode, though it may be null; the four diagnostic fields after it
     * default to null and can be omitted.
     */
    data class Failed(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
        val errorCode: String?,
        val diagnosticId: String? = null,
        val failureStage: String? = null,
        val violationCode: String? = null,
        val fieldPath: String? = null,
    ) : PlanningStreamEvent

    data class Canceled(
        override val clientOperationId: ClientOperationId,
        override val sequence: Long,
    ) : PlanningStreamEvent
}
