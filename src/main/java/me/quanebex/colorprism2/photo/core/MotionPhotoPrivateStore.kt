package me.quanebex.colorprism2.photo.core

import java.io.InputStream

/**
 * A copy from stageMotionPhoto becomes final only through commitMotionPhoto. Discarding is keyed
 * by asset id.
 */
internal interface MotionPhotoPrivateStore {
    suspend fun stageMotionPhoto(assetId: AssetId, input: InputStream): CompletedMotionPhotoCopy
    suspend fun inspectMotionPhoto(assetId: AssetId): MotionPhotoCopyState
    suspend fun openMotionPhoto(copy: CompletedMotionPhotoCopy): InputStream
    suspend fun commitMotionPhoto(staged: CompletedMotionPhotoCopy): CompletedMotionPhotoCopy
    suspend fun discardMotionPhoto(assetId: AssetId)
}
