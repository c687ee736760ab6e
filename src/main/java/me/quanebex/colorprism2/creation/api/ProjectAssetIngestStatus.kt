/*
 * Lists an asset's ingest states; UNKNOWN makes ProjectAsset.isReadOnly true.
 */
package me.quanebex.colorprism2.creation.api

enum class ProjectAssetIngestStatus {
    PENDING,
    PROCESSING,
    READY,
    FAILED,
    UNKNOWN,
}
