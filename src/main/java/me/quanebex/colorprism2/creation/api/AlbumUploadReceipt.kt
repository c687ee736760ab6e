/*
 * Batch id and overall status returned when an upload starts or retries.
 */
package me.quanebex.colorprism2.creation.api

data class AlbumUploadReceipt(
    val batchId: String,
    val status: AlbumUploadStatus
)
