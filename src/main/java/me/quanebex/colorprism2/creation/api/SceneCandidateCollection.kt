/*
 * Holds one scene's candidates with its current still and clip selections. Construction requires
 * each candidate to share the collection's project and scene ids, and withSelection returns an
 * updated copy that legacy preview adoption reuses.
 */
package me.quanebex.colorprism2.creation.api

data class SceneCandidateCollection(
    val projectId: ProjectId,
    val sceneId: SceneId,
    val selectedStillCandidateId: String?,
    val selectedClipCandidateId: String?,
    val candidates: List<SceneCandidate>,
) {
    init {
        require(candidates.all { it.projectId == projectId && it.sceneId == sceneId })
        // Candidate ids must be unique, so a duplicate id fails construction with
        // IllegalArgumentException.
        require(candidates.map { it.id }.distinct().size == candidates.size)
    }

    fun withSelection(
        candidateId: String,
        kind: SceneCandidateKind,
    ): SceneCandidateCollection {
        // Throws unless some candidate has both this id and this kind, and the other kind's
        // selected id carries over unchanged.
        require(candidates.any { it.id == candidateId && it.kind == kind })
        val selectedStill = if (kind == SceneCandidateKind.STILL) candidateId else selectedStillCandidateId
        val selectedClip = if (kind == SceneCandidateKind.CLIP) candidateId else selectedClipCandidateId
        return copy(
            selectedStillCandidateId = selectedStill,
            selectedClipCandidateId = selectedClip,
            candidates = candidates.map { candidate ->
                if (candidate.kind == kind) {
                    // Because ids are unique, only the match in the chosen kind gets selected=true
                    // and the rest get false, while other kinds keep their flags.
                    candidate.copy(selected = candidate.id == candidateId)
                } else {
                    candidate
                }
            },
        )
    }

    /**
     * Maps a legacy preview artifact id to the still-candidate selection when no still
     * candidate is selected yet.
     */
    fun withLegacyPreviewAdoption(previewArtifactId: String?): SceneCandidateCollection {
        // Returns this unchanged if a still is already selected or no preview id is given, so an
        // existing choice stays.
        if (selectedStillCandidateId != null || previewArtifactId == null) return this
        val candidate = candidates.firstOrNull {
            it.kind == SceneCandidateKind.STILL && it.artifactId == previewArtifactId
        } ?: return this
        return withSelection(candidate.id, SceneCandidateKind.STILL)
    }
}
