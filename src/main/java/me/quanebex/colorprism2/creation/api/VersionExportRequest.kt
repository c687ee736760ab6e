/*
 * Bundles a version identifier with its content hash, byte length and MIME type for export.
 */
package me.quanebex.colorprism2.creation.api

data class VersionExportRequest(
    val versionId: VersionId,
    val sha256: String,
    val contentLengthBytes: Long,
    val mimeType: String,
)
