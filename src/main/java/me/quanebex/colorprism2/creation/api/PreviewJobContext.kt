/*
 * Bundles the identifiers that link one preview to its quote, scene and revision.
 */
package me.quanebex.colorprism2.creation.api

data class PreviewJobContext(
    val previewId: String,
    val quoteId: String,
    val sceneId: String,
    val revisionId: String,
    val clientOperationId: String,
)
