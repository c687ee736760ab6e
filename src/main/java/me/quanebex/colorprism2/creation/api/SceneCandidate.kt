/*
 * Describes one candidate artifact for a scene, with its provider, model, parameters, input
 * hashes, staleness and selection flags.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidate(
    val id: String,
    val projectId: ProjectId,
    val sceneId: SceneId,
    val kind: SceneCandidateKind,
    val artifactId: String,
    val sourceRevisionId: String,
    val renderInputsHash: String,
    val sourceInputHash: String?,
    val provider: String,
    val model: String,
    val providerVersion: String,
    val parametersJson: String,
    val createdAt: String,
    val stale: Boolean,
    val selected: Boolean,
    val artifactIdentity: SceneCandidateArtifactIdentity? = null,
) {
    /**
     * Only a candidate of UNKNOWN kind is read-only; every other kind reports false.
     */
    val isReadOnly: Boolean get() = kind == SceneCandidateKind.UNKNOWN
}
