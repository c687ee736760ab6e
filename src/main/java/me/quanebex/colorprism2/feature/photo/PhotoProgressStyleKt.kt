@file:JvmName("PhotoProgressStyleKt")

package me.quanebex.colorprism2.feature.photo

import me.quanebex.colorprism2.ui.component.LightDropPose

/**
 * Maps an album story phase to its progress style. A
 * null style means the screen shows ordinary ideas or questions.
 */
internal fun albumStoryProgressStyle(phase: AlbumStoryPhase): PhotoProgressStyle? = when (phase) {
    // With no else branch, adding an AlbumStoryPhase fails to compile until it is mapped here.
    // CANCELING still counts as working.
    AlbumStoryPhase.WAITING_FOR_UPLOAD,
    AlbumStoryPhase.WAITING_FOR_ANALYSIS,
    AlbumStoryPhase.CONFIRMING,
    AlbumStoryPhase.PROJECT_QUEUED,
    AlbumStoryPhase.CANCELING -> PhotoProgressStyle(LightDropPose.WAIT, working = true)

    AlbumStoryPhase.UNDERSTANDING,
    AlbumStoryPhase.GENERATING_IDEAS,
    AlbumStoryPhase.LOADING_QUESTIONS -> PhotoProgressStyle(LightDropPose.THINK, working = true)

    // Canceled and error phases are settled, so working is false.
    AlbumStoryPhase.CANCELED -> PhotoProgressStyle(LightDropPose.DONE, working = false)
    AlbumStoryPhase.ERROR,
    AlbumStoryPhase.QUESTION_ERROR -> PhotoProgressStyle(LightDropPose.WORRY, working = false)

    AlbumStoryPhase.IDEA_LIST,
    AlbumStoryPhase.ANSWERING -> null
}
