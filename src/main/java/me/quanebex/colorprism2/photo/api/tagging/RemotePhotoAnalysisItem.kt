/*
 * Pairs a remote asset id with its analysis snapshot from a job.
 */
package me.quanebex.colorprism2.photo.api.tagging

data class RemotePhotoAnalysisItem(val assetId: String, val snapshot: AssetAnalysisSnapshot)
