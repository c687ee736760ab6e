package me.quanebex.colorprism2.creation.api

/** Persists only preview metadata, no image bytes. Image bytes are resolved through [PreviewMediaResolver].
  */
interface PreviewCheckpointStore {
    suspend fun load(projectId: String): List<PreviewCheckpoint>

    suspend fun save(checkpoint: PreviewCheckpoint)

    /**
     * Removal is per scene within a project, not by quote, job or preview id.
     */
    suspend fun delete(projectId: String, sceneId: String)
}
