/*
 * Immutable playback access for one version: URL, expiry, MIME type, size, SHA-256 digest and
 * range support.
 */
package me.quanebex.colorprism2.creation.api

data class PlaybackAccess(
    val versionId: VersionId,
    val requestId: String?,
    val url: String,
    val expiresAt: String,
    val mimeType: String,
    val contentLengthBytes: Long,
    val sha256: String,
    val rangeSupported: Boolean,
)
