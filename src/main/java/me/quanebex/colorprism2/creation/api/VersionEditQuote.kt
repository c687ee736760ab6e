/*
 * Holds a version-edit quote bound to a source hash and a millisecond window, and derives its
 * confirmability from readiness and the external-provider flag.
 */
package me.quanebex.colorprism2.creation.api

/** Quote bound to a source Version and an exact window. */
data class VersionEditQuote(
    val id: String,
    val versionId: VersionId,
    val sourceVersionSha256: String,
    val windowInMillis: Long,
    val windowOutMillis: Long,
    val readiness: VersionEditQuoteReadiness,
    val rawReadiness: String,
    val sendsMediaToExternalProvider: Boolean,
    val expiresAt: String,
) {
    val canConfirm: Boolean get() = readiness == VersionEditQuoteReadiness.READY && !sendsMediaToExternalProvider
    /**
     * For example, a READY quote that sends media externally is read-only and not confirmable,
     * while a BLOCKED quote is neither.
     */
    val isReadOnly: Boolean get() = readiness == VersionEditQuoteReadiness.UNKNOWN || sendsMediaToExternalProvider
}
