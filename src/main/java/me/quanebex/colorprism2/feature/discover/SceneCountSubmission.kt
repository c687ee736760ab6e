/*
 * Outcomes of a scene count answer; a null target in Ready means the director decides.
 */
package me.quanebex.colorprism2.feature.discover

internal sealed interface SceneCountSubmission {
    data class Ready(val targetSceneCount: Int?) : SceneCountSubmission

    data class Invalid(val message: String) : SceneCountSubmission

    data object AwaitingLastQuestion : SceneCountSubmission
}
