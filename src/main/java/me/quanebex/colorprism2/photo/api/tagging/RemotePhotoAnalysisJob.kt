/*
 * One remote job with its id, scope, status string, model version and per-asset items.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class RemotePhotoAnalysisJob(
    val id: String,
    val scopeId: String,
    val status: String,
    val modelVersion: String,
    val items: List<RemotePhotoAnalysisItem>,
)
