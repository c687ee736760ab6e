/*
 * Names the album story phases; isAutomaticallyWaiting treats WAITING_FOR_UPLOAD through
 * GENERATING_IDEAS, plus LOADING_QUESTIONS, as automatic.
 */
package me.quanebex.colorprism2.feature.photo

/**
 * 相册故事流程的各个阶段。
 */
enum class AlbumStoryPhase {
    WAITING_FOR_UPLOAD, WAITING_FOR_ANALYSIS, UNDERSTANDING,
    GENERATING_IDEAS, IDEA_LIST,
    LOADING_QUESTIONS, QUESTION_ERROR, ANSWERING, CONFIRMING,
    // 作品已入队，尚未完成。
    PROJECT_QUEUED,
    // 正在撤回建档。
    CANCELING,
    // 撤回确认后的终态。
    CANCELED,
    ERROR,
}
