/*
 * Keeps one motion-photo copy per LocalAssetId. A copy is staged from a stream and then committed,
 * and it can be inspected, opened for reading (which may give null) or discarded.
 */
package me.quanebex.colorprism2.photo.core

import java.io.InputStream
import me.quanebex.colorprism2.photo.api.LocalAssetId

interface MotionPhotoPrivateStore {
    suspend fun stageMotionPhoto(assetId: LocalAssetId, input: InputStream): CompletedMotionPhotoCopy
    suspend fun inspectMotionPhoto(assetId: LocalAssetId): MotionPhotoCopyState
    suspend fun openMotionPhoto(copy: CompletedMotionPhotoCopy): InputStream?
    suspend fun commitMotionPhoto(staged: CompletedMotionPhotoCopy): CompletedMotionPhotoCopy
    suspend fun discardMotionPhoto(assetId: LocalAssetId)
}
