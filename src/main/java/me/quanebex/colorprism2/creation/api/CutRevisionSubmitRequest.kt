/*
 * The arguments for exporting one cut revision against a quote.
 */
package me.quanebex.colorprism2.creation.api

data class CutRevisionSubmitRequest(
    val sourceVersionId: VersionId,
    val cutRevision: Long,
    val quoteId: String,
    val expectedCutHash: String,
    val clientOperationId: ClientOperationId,
)
