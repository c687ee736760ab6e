/*
 * Asks for a redo of one scene, carrying a quote, an expected revision and an operation id.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateRedoRequest(
    val projectId: ProjectId,
    val sceneId: SceneId,
    val quoteId: String,
    val expectedRevision: Long,
    val clientOperationId: String,
)
