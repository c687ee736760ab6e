/*
 * Holds one agent activity's id, code, label and its current outcome.
 */
package me.quanebex.colorprism2.feature.chat

data class AgentActivity(
    val id: String,
    val code: String,
    val label: String,
    val outcome: AgentActivityOutcome,
)
