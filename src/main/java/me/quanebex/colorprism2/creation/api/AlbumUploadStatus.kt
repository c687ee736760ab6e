/*
 * Status values an album upload batch can report.
 */
package me.quanebex.colorprism2.creation.api

enum class AlbumUploadStatus {
    QUEUED,
    PROCESSING,
    READY,
    NEEDS_USER_ACTION,
}
