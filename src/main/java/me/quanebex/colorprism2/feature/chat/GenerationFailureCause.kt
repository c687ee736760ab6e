package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationJob
import me.quanebex.colorprism2.creation.api.SceneExecutionStatus

/**
 * For "no_renderable_scenes", prefers the root cause code, then a single error code
 * shared by all failed scenes; otherwise returns the job's own failure code.
 */
internal fun CreationJob.generationFailureCode(): String {
    // A missing failure code is treated as story_video_failed.
    val failureCode = this.failureCode ?: "story_video_failed"
    if (failureCode != "no_renderable_scenes") return failureCode

    failureRootCauseCode
        ?.takeIf { it.isNotBlank() }
        ?.let { return it }
    // Failed scenes with codes a, a, b give two distinct codes, so no_renderable_scenes is kept.
    return sceneExecutions
        .filter { execution -> execution.status == SceneExecutionStatus.FAILED }
        .mapNotNull { execution -> execution.errorCode?.takeIf { it.isNotBlank() } }
        .distinct()
        .singleOrNull()
        ?: failureCode
}
