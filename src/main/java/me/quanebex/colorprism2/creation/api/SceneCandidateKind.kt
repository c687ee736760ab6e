/*
 * Candidate kinds, each paired with its lowercase wire string.
 */
package me.quanebex.colorprism2.creation.api

enum class SceneCandidateKind(
    val wireValue: String,
) {
    STILL("still"),
    CLIP("clip"),
    UNKNOWN("unknown"),
}
