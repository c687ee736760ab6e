/*
 * Holds a proposal's kind, base revision, reason, operation types and raw status string.
 */
package me.quanebex.colorprism2.creation.api

data class PendingProposal(
    val id: ProposalId,
    val kind: String,
    val baseRevision: Long,
    val reason: String,
    val operationTypes: List<String>,
    val rawStatus: String
) {
    /**
     * Editable only when rawStatus is exactly "pending" and kind is exactly "direction_change";
     * e.g. kind "other" with status "pending" is read-only.
     */
    val isReadOnly: Boolean
        get() = rawStatus != "pending" || kind != "direction_change"
}
