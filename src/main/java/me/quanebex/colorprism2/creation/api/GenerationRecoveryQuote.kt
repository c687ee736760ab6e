/*
 * A recovery quote tied to a source job and an execution snapshot, with its own readiness enum.
 */
package me.quanebex.colorprism2.creation.api

public data class GenerationRecoveryQuote(
    public val id: String,
    public val sourceJobId: JobId,
    public val projectId: ProjectId?,
    public val executionSnapshotId: String,
    public val readiness: RecoveryQuoteReadiness,
    public val rawReadiness: String,
    public val blockingIssues: List<QuoteBlockingIssue>,
    public val providerCreateCount: Int,
    public val expiresAt: String
) {
    /**
     * Unlike GenerationQuote, readiness alone decides this, since there are no output settings.
     */
    public val canConfirm: Boolean get() = readiness == RecoveryQuoteReadiness.READY
    /**
     * Only UNKNOWN makes it read-only, so BLOCKED is neither confirmable nor read-only.
     */
    public val isReadOnly: Boolean get() = readiness == RecoveryQuoteReadiness.UNKNOWN
}
