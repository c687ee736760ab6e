/*
 * Carries session status, nullable generation and asset IDs, and a set of allowed action strings.
 */
package me.quanebex.colorprism2.creation.core.upload

data class RemoteUploadSession(
    val id: String,
    val status: String,
    val currentGenerationId: String?,
    val assetId: String?,
    val allowedActions: Set<String>,
)
