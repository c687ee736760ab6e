/*
 * Names planning event kinds; PlanningEvent.isTerminal counts COMPLETED, FAILED and CANCELED as
 * terminal.
 */
package me.quanebex.colorprism2.creation.api

enum class PlanningEventKind {
    PHASE,
    TOOL_STARTED,
    TOOL_COMPLETED,
    ASSISTANT_DELTA,
    ASSISTANT_COMPLETED,
    WORKSPACE_COMMITTED,
    COMPLETED,
    FAILED,
    CANCELED,
    UNKNOWN,
}
