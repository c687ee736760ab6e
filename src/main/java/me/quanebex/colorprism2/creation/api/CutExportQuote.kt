/*
 * Describes an export quote for one cut revision and derives canConfirm, which is true only when
 * readiness is READY and no media goes to an external provider.
 */
package me.quanebex.colorprism2.creation.api

data class CutExportQuote(
    val id: String,
    val sourceVersionId: VersionId,
    val cutRevisionId: String,
    val cutRevision: Long,
    val cutHash: String,
    val outputDurationMillis: Long,
    val readiness: VersionEditQuoteReadiness,
    val rawReadiness: String,
    val sendsMediaToExternalProvider: Boolean,
    val expiresAt: String,
) {
    val canConfirm: Boolean
        get() = readiness == VersionEditQuoteReadiness.READY && !sendsMediaToExternalProvider
}
