/*
 * Upload stages of one asset; creation input needs every asset READY.
 */
package me.quanebex.colorprism2.creation.api

enum class AlbumUploadAssetStatus {
    QUEUED,
    UPLOADING,
    INGESTING,
    READY,
    NEEDS_USER_ACTION
}
