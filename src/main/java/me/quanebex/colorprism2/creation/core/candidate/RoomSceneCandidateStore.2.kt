package me.quanebex.colorprism2.creation.core.candidate

import me.quanebex.colorprism2.creation.api.SceneCandidateKind

/**
 * Unrecognised kind strings, including empty ones, map to UNKNOWN instead of throwing.
 */
private fun String.toCandidateKind(): SceneCandidateKind {
    return when (this) {
        "still" -> SceneCandidateKind.STILL
        "clip" -> SceneCandidateKind.CLIP
        else -> SceneCandidateKind.UNKNOWN
    }
}
