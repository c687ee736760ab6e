/*
 * Lists the four states an agent activity's outcome can take.
 */
package me.quanebex.colorprism2.feature.chat

enum class AgentActivityOutcome {
    RUNNING,
    SUCCEEDED,
    REJECTED,
    FAILED,
}
