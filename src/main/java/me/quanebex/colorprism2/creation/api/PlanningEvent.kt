/*
 * Holds one event from a project's planning stream: an ordering sequence number, the project and
 * client operation it belongs to, and a parsed kind kept next to its raw text. Every other field
 * is optional and filled only for kinds that use it.
 */
package me.quanebex.colorprism2.creation.api

data class PlanningEvent(
    val sequence: Long,
    val projectId: ProjectId,
    val clientOperationId: ClientOperationId,
    val kind: PlanningEventKind,
    val rawKind: String,
    val eventId: String? = null,
    val schemaVersion: Int? = null,
    val phase: PlanningPhase? = null,
    val rawPhase: String? = null,
    val delta: String? = null,
    val content: String? = null,
    val messageId: MessageId? = null,
    val workspaceRevision: Long? = null,
    val errorCode: String? = null,
    val diagnosticId: String? = null,
    val failureStage: String? = null,
    val violationCode: String? = null,
    val fieldPath: String? = null,
    val repairAttempted: Boolean? = null,
    val repairSucceeded: Boolean? = null,
    val activityId: String? = null,
    val activityCode: String? = null,
    val activityStatus: String? = null,
    val createdAt: String? = null,
) {
    /**
     * True only for COMPLETED, FAILED or CANCELED; the set is rebuilt on every read.
     */
    val isTerminal: Boolean get() = kind in setOf(
        PlanningEventKind.COMPLETED,
        PlanningEventKind.FAILED,
        PlanningEventKind.CANCELED,
    )
}
