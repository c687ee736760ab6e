package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.sync.withLock
import me.quanebex.colorprism2.creation.api.PreviewCheckpoint

/** Submits the checkpoint under the scene mutex, then tracks and adopts outside of it. */
internal suspend fun submitUnderLockAndAdopt(
    holder: PreviewStateHolder,
    checkpoint: PreviewCheckpoint,
) {
    holder.sceneMutex(checkpoint.sceneId).withLock {
        holder.submitAndAwait(checkpoint)
    }
    // Tracking and adoption run after the scene mutex is released, so they never hold it.
    trackAndAdopt(holder, checkpoint)
}
