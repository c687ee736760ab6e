/*
 * The four states that a batch checkpoint's status can hold.
 */
package me.quanebex.colorprism2.creation.core.upload

enum class AlbumUploadBatchStatus {
    QUEUED,
    PROCESSING,
    READY,
    NEEDS_USER_ACTION,
}
