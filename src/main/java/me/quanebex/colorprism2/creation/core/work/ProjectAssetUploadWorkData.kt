/*
 * Packs a batch id into WorkManager input Data and reads it back, rejecting blank ids when
 * writing.
 */
package me.quanebex.colorprism2.creation.core.work

import androidx.work.Data

internal object ProjectAssetUploadWorkData {
    const val BATCH_ID = "batch_id"

    fun forBatch(batchId: String): Data {
        require(batchId.isNotBlank())
        return Data.Builder().putString(BATCH_ID, batchId).build()
    }

    /**
     * A missing or blank value reads as null.
     */
    fun batchId(data: Data): String? =
        data.getString(BATCH_ID)?.takeIf { it.isNotBlank() }
}
