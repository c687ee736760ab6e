/*
 * Holds a server quote for critiquing one version, keeping raw purpose and readiness strings
 * beside their parsed enums, and derives whether it may be confirmed or should only be shown.
 */
package me.quanebex.colorprism2.creation.api

data class VersionCritiqueQuote(
    val id: String,
    val versionId: VersionId,
    val versionSha256: String,
    val purpose: VersionCritiquePurpose,
    val rawPurpose: String,
    val readiness: VersionCritiqueQuoteReadiness,
    val rawReadiness: String,
    val externalProcessingPurposes: Set<String>,
    val sendsMediaToExternalProvider: Boolean,
    val expiresAt: String,
) {
    /**
     * Needs all four checks; a purpose set with any entry besides version_critique fails the exact
     * equality.
     */
    val canConfirm: Boolean
        get() = purpose == VersionCritiquePurpose.CRITIQUE &&
            readiness == VersionCritiqueQuoteReadiness.READY &&
            sendsMediaToExternalProvider &&
            externalProcessingPurposes == setOf(VERSION_CRITIQUE_PURPOSE)

    /**
     * Not the negation of canConfirm: a BLOCKED quote that passes every other check is neither
     * confirmable nor read-only.
     */
    val isReadOnly: Boolean
        get() = purpose == VersionCritiquePurpose.UNKNOWN ||
            readiness == VersionCritiqueQuoteReadiness.UNKNOWN ||
            !sendsMediaToExternalProvider ||
            externalProcessingPurposes != setOf(VERSION_CRITIQUE_PURPOSE)

    companion object {
        const val VERSION_CRITIQUE_PURPOSE = "version_critique"
    }
}
