/*
 * A cost quote for generating a project, pinned to an expected revision, whose derived flags
 * decide whether it can be confirmed or only viewed.
 */
package me.quanebex.colorprism2.creation.api

public data class GenerationQuote(
    public val id: String,
    public val projectId: ProjectId,
    public val expectedRevision: Long,
    public val readiness: GenerationQuoteReadiness,
    public val rawReadiness: String,
    public val blockingIssues: List<QuoteBlockingIssue>,
    public val sendsMediaToExternalProvider: Boolean,
    public val estimatedCostMinor: Long?,
    public val maxCostMinor: Long?,
    public val currency: String?,
    public val expiresAt: String,
    public val outputSettings: OutputSettingsRequest = OutputSettingsDefaults.defaultRequest(),
) {
    /**
     * True only when readiness is READY and the output settings are editable; read-only settings
     * block confirming even a READY quote.
     */
    public val canConfirm: Boolean
        get() = readiness == GenerationQuoteReadiness.READY && !outputSettings.isReadOnly

    /**
     * True for UNKNOWN readiness or read-only settings, so a BLOCKED quote with editable settings
     * is neither confirmable nor read-only.
     */
    public val isReadOnly: Boolean
        get() {
            return readiness == GenerationQuoteReadiness.UNKNOWN || outputSettings.isReadOnly
        }
}
