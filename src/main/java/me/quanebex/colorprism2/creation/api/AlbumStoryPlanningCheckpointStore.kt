package me.quanebex.colorprism2.creation.api

import me.quanebex.colorprism2.photo.api.PhotoSelectionId

/**
 * Device-local checkpoints for creation progress, keyed by photo selection.
 */
interface AlbumStoryPlanningCheckpointStore {
    /**
     * Success(null) means no checkpoint is stored for this selection.
     */
    suspend fun load(selectionId: PhotoSelectionId): CreationResult<AlbumStoryPlanningCheckpoint?>

    suspend fun save(checkpoint: AlbumStoryPlanningCheckpoint): CreationResult<Unit>

    suspend fun clear(selectionId: PhotoSelectionId): CreationResult<Unit>
}
