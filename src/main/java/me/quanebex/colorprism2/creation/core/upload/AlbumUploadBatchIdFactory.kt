/*
 * Single-method interface that yields a new batch id; a lambda can implement it.
 */
package me.quanebex.colorprism2.creation.core.upload

fun interface AlbumUploadBatchIdFactory {
    fun create(): String
}
