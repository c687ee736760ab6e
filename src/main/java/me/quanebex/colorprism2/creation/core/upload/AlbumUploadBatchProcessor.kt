/*
 * Suspending single-method interface that processes one batch by its id and returns the result.
 */
package me.quanebex.colorprism2.creation.core.upload

fun interface AlbumUploadBatchProcessor {
    suspend fun process(batchId: String): AlbumUploadProcessResult
}
