/*
 * Keeps advancing the album story on its own while the phase is one that the predicate below marks
 * as automatic waiting, pausing between steps.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

// 只在仍处于自动等待阶段时推进故事状态机，每次推进之间间隔 refreshIntervalMillis。
suspend fun AlbumStoryViewModel.advanceWhileActive(
    refreshIntervalMillis: Long = 2_000,
) {
    // A zero or negative interval is rejected, so each pass really waits.
    require(refreshIntervalMillis > 0)
    while (state.value.phase.isAutomaticallyWaiting()) {
        currentCoroutineContext().ensureActive()
        advance(onlyWhileWaiting = true)
        // Checked again after advancing so the loop ends without one last needless delay.
        if (!state.value.phase.isAutomaticallyWaiting()) break
        delay(refreshIntervalMillis)
    }
}

/**
 * There is no else branch, so a newly added phase must be classified here.
 */
fun AlbumStoryPhase.isAutomaticallyWaiting(): Boolean = when (this) {
    AlbumStoryPhase.WAITING_FOR_UPLOAD,
    AlbumStoryPhase.WAITING_FOR_ANALYSIS,
    AlbumStoryPhase.UNDERSTANDING,
    AlbumStoryPhase.GENERATING_IDEAS,
    AlbumStoryPhase.LOADING_QUESTIONS -> true
    AlbumStoryPhase.IDEA_LIST,
    AlbumStoryPhase.QUESTION_ERROR,
    AlbumStoryPhase.ANSWERING,
    AlbumStoryPhase.CONFIRMING,
    AlbumStoryPhase.PROJECT_QUEUED,
    AlbumStoryPhase.CANCELING,
    AlbumStoryPhase.CANCELED,
    AlbumStoryPhase.ERROR -> false
}
