package me.quanebex.colorprism2.photo.core

import java.io.InputStream

interface LocalAssetPrivateStore {
    /**
     * A copy is staged first and only becomes completed through commit; discardCompleted does
     * nothing unless overridden.
     */
    suspend fun stage(assetId: String, input: InputStream): TemporaryPrivateCopy
    suspend fun commit(temporaryCopy: TemporaryPrivateCopy): CompletedPrivateCopy
    suspend fun discardTemporary(assetId: String)
    suspend fun discardCompleted(assetId: String) {}
    suspend fun openCompleted(copy: CompletedPrivateCopy): InputStream
    suspend fun inspect(assetId: String): PrivateCopyState?
}
