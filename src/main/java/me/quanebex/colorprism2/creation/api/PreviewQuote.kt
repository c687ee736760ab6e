/*
 * Holds a preview quote's ids, expected revision, readiness with its raw string, blocking issues,
 * consent scope, cost bounds in minor units and expiry, and derives two flags from readiness.
 */
package me.quanebex.colorprism2.creation.api

data class PreviewQuote(
    val id: String,
    val projectId: String,
    val sceneId: String,
    val revisionId: String,
    val expectedRevision: Long,
    val readiness: PreviewQuoteReadiness,
    val rawReadiness: String,
    val blockingIssues: List<QuoteBlockingIssue>,
    val assetIds: List<String>,
    val consentGrantIds: List<String>,
    val purposes: List<String>,
    val sendsMediaToExternalProvider: Boolean,
    val estimatedCostMinor: Long?,
    val maxCostMinor: Long?,
    val currency: String?,
    val expiresAt: String
) {
    /**
     * True only for READY, and a BLOCKED quote is neither confirmable nor read-only.
     */
    val canConfirm: Boolean get() = readiness == PreviewQuoteReadiness.READY
    val isReadOnly: Boolean get() = readiness == PreviewQuoteReadiness.UNKNOWN
}
