/*
 * Observed export target state: URI, byte length, SHA-256 text, publication state and optional
 * MIME type.
 */
package me.quanebex.colorprism2.creation.core.export

internal data class ExportTargetSnapshot(
    val uri: String,
    val contentLengthBytes: Long,
    val sha256: String,
    val publication: ExportPublication,
    val mimeType: String? = null,
)
