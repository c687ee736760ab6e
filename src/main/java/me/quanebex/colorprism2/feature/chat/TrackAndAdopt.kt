package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.PreviewCheckpoint

/**
 * Starts tracking the scene, then adopts the checkpoint's adoption operation if it has one.
 * This function does not take the scene mutex.
 */
internal suspend fun trackAndAdopt(
    holder: PreviewStateHolder,
    checkpoint: PreviewCheckpoint,
) {
    holder.track(checkpoint.sceneId)
    // Tracking always starts; adoption runs only with an operation id, using
    // adoptionExpectedRevision or else expectedRevision.
    checkpoint.adoptionOperationId?.let { operationId ->
        holder.adopt(
            sceneId = checkpoint.sceneId,
            currentRevision = checkpoint.adoptionExpectedRevision ?: checkpoint.expectedRevision,
        )
    }
}
