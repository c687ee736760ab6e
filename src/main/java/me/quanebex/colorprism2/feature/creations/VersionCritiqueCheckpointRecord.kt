/*
 * Stored checkpoint fields kept as nullable strings, each defaulting to null, so partial data can
 * still be held.
 */
package me.quanebex.colorprism2.feature.creations

internal data class VersionCritiqueCheckpointRecord(
    val stage: String? = null,
    val quoteId: String? = null,
    val quoteExpiresAt: String? = null,
    val policyVersion: String? = null,
    val clientOperationId: String? = null,
)
