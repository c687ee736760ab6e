/*
 * Single-method hook taking a request spec, which a lambda can implement as a fun interface.
 */
package me.quanebex.colorprism2.creation.core.work

fun interface AlbumUploadWorkEnqueuer {
    fun enqueue(spec: AlbumUploadWorkRequestSpec)
}
