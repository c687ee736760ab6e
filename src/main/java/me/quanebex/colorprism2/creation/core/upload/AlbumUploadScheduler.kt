/*
 * Declares the hook that schedules work for an upload batch by id.
 */
package me.quanebex.colorprism2.creation.core.upload

interface AlbumUploadScheduler {
    fun schedule(batchId: String)
}
