/*
 * Lists the five states that a checkpoint's status field can hold.
 */
package me.quanebex.colorprism2.creation.core.upload

enum class AlbumUploadAssetStatus {
    QUEUED,
    UPLOADING,
    INGESTING,
    READY,
    NEEDS_USER_ACTION,
}
