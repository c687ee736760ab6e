package me.quanebex.colorprism2.creation.core.upload

/**
 * Queues processing of a batch, which is passed only by its id.
 */
fun interface ProjectAssetUploadScheduler {
    fun schedule(batchId: String)
}
