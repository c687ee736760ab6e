/*
 * Pairs a remote upload session with an ingest job ID string.
 */
package me.quanebex.colorprism2.creation.core.upload

data class RemoteCompletedUpload(
    val uploadSession: RemoteUploadSession,
    val ingestJobId: String,
)
