/*
 * Lists the values an upload item's status can hold, including UNKNOWN.
 */
package me.quanebex.colorprism2.creation.api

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
