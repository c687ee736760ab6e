/*
 * Suspending calls list a scene's candidates, with a kind that defaults to null, and select or
 * redo a candidate; every outcome comes back wrapped in CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface SceneCandidateRepository {
    suspend fun list(
        projectId: ProjectId,
        sceneId: SceneId,
        kind: SceneCandidateKind? = null,
    ): CreationResult<SceneCandidateCollection>

    suspend fun select(
        request: SceneCandidateSelectionRequest,
    ): CreationResult<SceneCandidateSelectionReceipt>

    suspend fun redo(
        request: SceneCandidateRedoRequest,
    ): CreationResult<SceneCandidateRedoReceipt>
}
