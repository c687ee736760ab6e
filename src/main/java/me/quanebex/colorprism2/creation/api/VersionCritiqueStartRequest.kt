/*
 * Bundles a quote with policy version and client operation id for confirmAndStart.
 */
package me.quanebex.colorprism2.creation.api

data class VersionCritiqueStartRequest(
    val versionId: VersionId,
    val expectedVersionSha256: String,
    val quote: VersionCritiqueQuote,
    val policyVersion: String,
    val clientOperationId: ClientOperationId,
)
