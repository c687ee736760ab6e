/*
 * Holds the facts about one scene's source media; media type, ingest status, audio presence,
 * duration and in/out points may all be null.
 */
package me.quanebex.colorprism2.creation.api

data class AudioSceneSource(
    val sceneId: SceneId,
    val sourceMode: SceneSourceMode,
    val generationMode: SceneGenerationMode,
    val primaryAssetCount: Int,
    val mediaType: ProjectAssetMediaType?,
    val ingestStatus: ProjectAssetIngestStatus?,
    val hasAudio: Boolean?,
    val durationMillis: Long?,
    val sourceInMillis: Long?,
    val sourceOutMillis: Long?,
)
