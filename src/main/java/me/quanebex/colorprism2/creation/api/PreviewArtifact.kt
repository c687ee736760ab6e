/*
 * Immutable preview record that keeps both the parsed status and its raw string, plus URL expiry,
 * SHA-256 digest, size, dimensions and input hash.
 */
package me.quanebex.colorprism2.creation.api

data class PreviewArtifact(
    val id: String,
    val projectId: String,
    val sceneId: String,
    val revisionId: String,
    val status: PreviewStatus,
    val rawStatus: String,
    val url: String,
    val urlExpiresAt: String,
    val sha256: String,
    val contentLength: Long,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val inputHash: String,
    val providerVersion: String,
)
