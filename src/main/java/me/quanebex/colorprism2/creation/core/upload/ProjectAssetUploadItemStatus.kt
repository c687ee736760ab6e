package me.quanebex.colorprism2.creation.core.upload

/**
 * Stage of a single asset within an upload batch.
 */
enum class ProjectAssetUploadItemStatus {
    QUEUED,
    UPLOADING,
    INGESTING,
    READY,
    BINDING,
    BOUND,
    NEEDS_USER_ACTION,
    UNKNOWN,
}
