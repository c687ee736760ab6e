/*
 * One evidence item spanning inMillis to outMillis, keeping the parsed and raw category side by
 * side; an UNKNOWN category marks it read-only.
 */
package me.quanebex.colorprism2.creation.api

/** 单条 critique 证据。 */
data class VersionCritiqueEvidence(
    val category: VersionCritiqueEvidenceCategory,
    val rawCategory: String,
    val inMillis: Long,
    val outMillis: Long,
    val frameMillis: Long?,
    val summary: String,
    val confidence: Double,
) {
    val isReadOnly: Boolean
        get() = category == VersionCritiqueEvidenceCategory.UNKNOWN
}
