/*
 * Holds an asset's parsed media type and ingest status next to their raw strings, plus optional
 * dimensions, duration and audio flag.
 */
package me.quanebex.colorprism2.creation.api

data class ProjectAsset(
    val id: ProjectAssetId,
    val mediaType: ProjectAssetMediaType,
    val rawMediaType: String,
    val ingestStatus: ProjectAssetIngestStatus,
    val rawIngestStatus: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val durationMillis: Long?,
    val hasAudio: Boolean? = null,
) {
    /**
     * True when either parsed enum is UNKNOWN; for example, a VIDEO asset with UNKNOWN ingest
     * status is read-only.
     */
    val isReadOnly: Boolean
        get() = mediaType == ProjectAssetMediaType.UNKNOWN ||
            ingestStatus == ProjectAssetIngestStatus.UNKNOWN
}
