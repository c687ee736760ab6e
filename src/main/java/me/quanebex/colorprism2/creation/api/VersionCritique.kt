/*
 * Aggregated critique for one version that keeps both the parsed status and its raw string, plus
 * evidence and optional provider and analyzer metadata. One evidence item with an UNKNOWN category
 * makes the whole critique read-only.
 */
package me.quanebex.colorprism2.creation.api

/** critique 的版本级聚合状态。 */
data class VersionCritique(
    val versionId: VersionId,
    val versionSha256: String,
    val status: VersionCritiqueStatus,
    val rawStatus: String,
    val feedback: String?,
    val evidenceTimeRanges: List<VersionCritiqueTimeRange>,
    val evidence: List<VersionCritiqueEvidence>,
    val errorCode: String?,
    val providerVersion: String?,
    val providerReceipt: String?,
    val analyzerVersion: String?,
    val analyzedAt: String?,
    val jobId: JobId? = null,
) {
    /** 状态未知或任一证据类别未知时只读。 */
    val isReadOnly: Boolean
        get() = status == VersionCritiqueStatus.UNKNOWN || evidence.any { it.isReadOnly }

    /**
     * Only SUCCEEDED and FAILED count as terminal; UNKNOWN does not.
     */
    val isTerminal: Boolean
        get() = status == VersionCritiqueStatus.SUCCEEDED || status == VersionCritiqueStatus.FAILED
}
