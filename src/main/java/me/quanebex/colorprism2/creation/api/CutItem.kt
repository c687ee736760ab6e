/*
 * One clip in a cut: a window of a source artifact placed at a position, followed by a transition.
 */
package me.quanebex.colorprism2.creation.api

data class CutItem(
    val position: Int,
    val sceneId: SceneId,
    val candidateId: String?,
    val artifactId: String,
    val artifactDurationMillis: Long,
    val sourceInMillis: Long,
    val sourceOutMillis: Long,
    val transitionAfter: CutTransition,
) {
    /**
     * The window length, for example in 2000 and out 5000 give 3000.
     */
    val durationMillis: Long
        get() = sourceOutMillis - sourceInMillis
}
