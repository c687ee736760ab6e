/*
 * Keeps private asset copies in two phases: input is staged as a temporary copy, then committed
 * into a completed copy.
 */
package me.quanebex.colorprism2.photo.core

import java.io.InputStream
import me.quanebex.colorprism2.photo.api.LocalAssetId

interface LocalAssetPrivateStore {
    suspend fun stage(assetId: LocalAssetId, input: InputStream): TemporaryPrivateCopy
    suspend fun commit(temporaryCopy: TemporaryPrivateCopy): CompletedPrivateCopy
    suspend fun discardTemporary(assetId: LocalAssetId)
    /**
     * The default does nothing, so implementers may leave it out.
     */
    suspend fun discardCompleted(assetId: LocalAssetId) {}
    suspend fun openCompleted(copy: CompletedPrivateCopy): InputStream?
    suspend fun inspect(assetId: LocalAssetId): PrivateCopyState
}
