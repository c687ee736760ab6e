/*
 * Suspending persistence for candidate collections keyed by project id, scene id and kind. load
 * may return null. Here projectId is a plain String, not ProjectId.
 */
package me.quanebex.colorprism2.creation.api

interface SceneCandidateStore {
    suspend fun load(
        projectId: String,
        sceneId: SceneId,
        kind: SceneCandidateKind,
    ): SceneCandidateCollection?

    suspend fun save(collection: SceneCandidateCollection)

    suspend fun delete(
        projectId: String,
        sceneId: SceneId,
        kind: SceneCandidateKind,
    )
}
