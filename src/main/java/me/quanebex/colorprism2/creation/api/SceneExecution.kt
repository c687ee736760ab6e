/*
 * Holds one scene's execution state. rawStatus defaults to the lowercased enum name, so SUCCEEDED
 * gives "succeeded" unless a raw value is passed.
 */
package me.quanebex.colorprism2.creation.api

data class SceneExecution(
    val sceneId: SceneId,
    val status: SceneExecutionStatus,
    val rawStatus: String = status.name.lowercase(),
    val artifactId: String? = null,
    val errorCode: String? = null,
    val sourceSceneId: SceneId? = null,
    val batchIndex: Int? = null,
    val batchCount: Int? = null,
)
