/*
 * Writes and reads the batch id carried in a work request's input Data.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.Data

object AlbumUploadWorkData {
    const val BATCH_ID = "batch_id"

    fun forBatch(batchId: String): Data {
        require(batchId.isNotBlank())
        return Data.Builder()
            .putString(BATCH_ID, batchId)
            .build()
    }

    fun batchId(data: Data): String? {
        // Missing and blank values both read as null, matching the non-blank rule that forBatch
        // enforces.
        return data.getString(BATCH_ID)?.takeIf(String::isNotBlank)
    }
}
